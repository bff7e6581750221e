package json

/**
 * Marks a computed getter or setter that populateFromJson, objectToJson and objectToJsonShallow
 * skip. Only annotations that reach the getter or setter method (`@get:Derived`, `@set:Derived`,
 * `@Derived fun`) are seen by them.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER,
    AnnotationTarget.PROPERTY
)
/**
 * Runtime retention is needed because the JSON helpers find this annotation by reflection on
 * methods.
 */
annotation class Derived

/** Same meaning as [Derived]. */
typealias NonJsonable = Derived
