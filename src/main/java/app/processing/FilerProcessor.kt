/*
 * Annotation processor whose process method returns false on every round, so it claims none of the
 * annotations and leaves them to other processors.
 */
package app.processing

import javax.annotation.processing.AbstractProcessor
import javax.annotation.processing.Filer
import javax.annotation.processing.RoundEnvironment
import javax.lang.model.element.TypeElement
import kotlin.properties.Delegates

class FilerProcessor : AbstractProcessor() {

    private var filer: Filer by Delegates.notNull()

    override fun process(
        annotations: Set<TypeElement?>,
        roundEnv: RoundEnvironment
    ): Boolean {
        return false
    }

    companion object
}
