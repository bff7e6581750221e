/*
 * Ranks list rows against a free-text query for symptom search. search scores each row in
 * supersetRows by matching the whole query, or its words, against the title and, depending on the
 * payload type, the body areas, keywords or category. It then sums the MatchScore weights. Rows
 * scoring at least 2 are merged into targetRows, one per id with the highest score, and sorted by
 * score and then title. The score is written back onto each row in supersetRows, so those items
 * keep the last query's score.
 */
package app.symptoms

import android.text.TextUtils
import android.util.Log
import com.velvetro.ccframework.renbetor.data.content.SCFirstAid
import com.velvetro.ccframework.renbetor.data.content.SCPAMTitle
import com.velvetro.ccframework.renbetor.data.content.SCTitle
import app.adapter.ListItem
import java.util.Collections
import java.util.Comparator
import java.util.regex.Pattern

class SymptomSearcher() {

    /**
     * splitQuery checks these words case-sensitively, so only their lower-case forms are dropped
     * from a query.
     */
    private val stopWords = arrayOf(
        "after",
        "and",
        "are",
        "around",
        "before",
        "ever",
        "for",
        "got",
        "had",
        "have",
        "her",
        "hers",
        "him",
        "his",
        "mine",
        "over",
        "some",
        "the",
        "upon",
        "when"
    )


    /**
     * Keeps one row per id. A later row with the same id replaces the stored one only when its
     * score is strictly higher, so on a tie the row found first stays.
     */
    private fun addBestRow(row: ListItem, rows: MutableList<ListItem>) {

        for (i in 0 until rows.size) {

            if (rows[i].id == row.id) {
                if (rows[i].score < row.score) {
                    rows[i] = row
                }
                return
            }

        }

        rows.add(row)
    }

    private fun scoreBodyAreas(query: String, bodyAreas: List<String>): ArrayList<MatchScore> {

        val scores = ArrayList<MatchScore>()
        // The areas are joined with ", " so one word-boundary regex can search the whole list.
        // Only query words are scored here, never the whole query.
        val bodyAreaString = TextUtils.join(", ", bodyAreas)

        for (part in splitQuery(query)) {


            if (matchesWord(part, bodyAreaString)) {
                scores.add(MatchScore.PART_QUERY_BODY_AREA_EXACT_MATCH)

            } else if (matchesWordStart(part, bodyAreaString)) {
                scores.add(MatchScore.PART_QUERY_BODY_AREA_START_MATCH)
            }


        }

        return scores
    }

    private fun scoreCategory(query: String, category: String): ArrayList<MatchScore> {

        val scores = ArrayList<MatchScore>()


        // Whole-query matches take precedence: once the full query equals the category or starts
        // one of its words, no per-word scores are added. Otherwise each query word scores at most
        // once, with an exact match checked before a prefix match.
        if (isExactMatch(query, category)) {
            scores.add(MatchScore.WHOLE_QUERY_CATEGORY_EXACT_MATCH)

        } else if (matchesWordStart(query, category)) {
            scores.add(MatchScore.WHOLE_QUERY_CATEGORY_START_MATCH)

        } else {

            for (part in splitQuery(query)) {


                if (matchesWord(part, category)) {
                    scores.add(MatchScore.PART_QUERY_CATEGORY_EXACT_MATCH)

                } else if (matchesWordStart(part, category)) {
                    scores.add(MatchScore.PART_QUERY_CATEGORY_START_MATCH)
                }


            }
        }


        return scores
    }

    private fun scoreKeywords(query: String, keywords: List<String>): ArrayList<MatchScore> {

        val scores = ArrayList<MatchScore>()
        val keywordString = TextUtils.join(", ", keywords)

        // Unlike title and category, the whole query does not have to equal the keywords. It only
        // needs to appear as whole words somewhere in the joined keyword string.
        if (matchesWord(query, keywordString)) {
            scores.add(MatchScore.WHOLE_QUERY_KEYWORD_EXACT_MATCH)

        } else if (matchesWordStart(query, keywordString)) {
            scores.add(MatchScore.WHOLE_QUERY_KEYWORD_START_MATCH)

        } else {

            for (part in splitQuery(query)) {


                if (matchesWord(part, keywordString)) {
                    scores.add(MatchScore.PART_QUERY_KEYWORD_EXACT_MATCH)

                } else if (matchesWordStart(part, keywordString)) {
                    scores.add(MatchScore.PART_QUERY_KEYWORD_START_MATCH)
                }


            }
        }

        return scores
    }

    private fun scoreTitle(query: String, title: String?): ArrayList<MatchScore> {

        val scores = ArrayList<MatchScore>()

        // For query "head" and title "Headache", the exact test fails but "head" starts a word
        // case-insensitively, which gives 9. For "Head pain" against "Head pain" the result is
        // 100, and no words are checked.
        if (isExactMatch(query, title)) {
            scores.add(MatchScore.WHOLE_QUERY_TITLE_EXACT_MATCH)

        } else if (matchesWordStart(query, title)) {
            scores.add(MatchScore.WHOLE_QUERY_TITLE_START_MATCH)

        } else {

            for (part in splitQuery(query)) {


                if (matchesWord(part, title)) {
                    scores.add(MatchScore.PART_QUERY_TITLE_EXACT_MATCH)

                } else if (matchesWordStart(part, title)) {
                    scores.add(MatchScore.PART_QUERY_TITLE_START_MATCH)
                }


            }
        }


        return scores
    }

    private fun isExactMatch(findThis: String, inThat: String?): Boolean {
        return inThat?.equals(findThis, ignoreCase = true) ?: false
    }

    private fun matchesWord(findThis: String, inThat: String?): Boolean {

        // Pattern.quote makes regex characters in the query literal, and the two \b anchors
        // require a whole-word match. So "ache" matches "back ache" but not "headache".
        val pattern = Pattern.compile("\\b" + Pattern.quote(findThis) + "\\b", Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(inThat ?: "")

        return matcher.find()
    }

    private fun matchesWordStart(findThis: String, inThat: String?): Boolean {

        // Only the leading \b is used, so the query must start a word but may end inside one:
        // "head" matches "Headache".
        val pattern = Pattern.compile("\\b" + Pattern.quote(findThis), Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(inThat ?: "")

        return matcher.find()
    }

    private fun sumScores(scores: ArrayList<MatchScore>): Int {

        var result = 0

        for (score in scores) {
            result += score.score
        }

        return result
    }

    private fun splitQuery(query: String): ArrayList<String> {

        // Splitting on single spaces yields empty strings between repeated spaces. These fail the
        // length check below, along with every word shorter than three characters.
        val words = query.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
        val validWords = ArrayList<String>()

        for (word in words) {
            if (word.length < 3) {
                // skip word too short
                continue
            }

            if (stopWords.contains(word)) {
                // skip if it's a stop word
                continue
            }

            validWords.add(word)
        }


        return validWords
    }

    fun search(query: String, supersetRows: List<ListItem>, targetRows: MutableList<ListItem>) {

        Log.d("ACSearch", "query=$query")

        // targetRows is cleared first, so a query shorter than three characters leaves it empty.
        targetRows.clear()

        if (query.length >= 3) {

            for (i in 0 until supersetRows.size) {

                val row = supersetRows[i]
                val wrapper = row.payload

                val titleScores = scoreTitle(query, row.title)
                var bodyAreaScores = ArrayList<MatchScore>()
                var keywordScores = ArrayList<MatchScore>()
                var categoryScores = ArrayList<MatchScore>()

                // SCTitle payloads are also scored on body areas and keywords, SCPAMTitle payloads
                // on category, and SCFirstAid payloads on keywords. A row with any other payload
                // is scored by its title alone.
                if (wrapper is SCTitle) {
                    bodyAreaScores = scoreBodyAreas(query, wrapper.bodyAreas)
                    keywordScores = scoreKeywords(query, wrapper.keywords)

                } else if (wrapper is SCPAMTitle) {
                    categoryScores = scoreCategory(query, wrapper.category ?: "")

                } else if (wrapper is SCFirstAid) {
                    keywordScores = scoreKeywords(query, wrapper.keywords)
                }


                val finalScores = ArrayList<MatchScore>()
                finalScores.addAll(titleScores)
                finalScores.addAll(bodyAreaScores)
                finalScores.addAll(keywordScores)
                finalScores.addAll(categoryScores)

                row.score = sumScores(finalScores)

                // With a threshold of 2, a row whose only hit is a keyword prefix match (1) is
                // dropped. A row with a single partial-title prefix match (2) is kept.
                if (row.score >= 2) {
                    addBestRow(row, targetRows)
                }

            }

            // sort rows
            Collections.sort(targetRows, RowComparator())

        }

    }


    /**
     * The weights are summed per row, so a whole-query exact title match (100) weighs far more
     * than any single other hit. label is the value toString returns.
     */
    private enum class MatchScore private constructor(private val label: String, val score: Int) {

        WHOLE_QUERY_TITLE_EXACT_MATCH("WholeQueryTitleExactMatch", 100),
        WHOLE_QUERY_TITLE_START_MATCH("WholeQueryTitleStartMatch", 9),
        PART_QUERY_TITLE_EXACT_MATCH("PartQueryTitleExactMatch", 3),
        PART_QUERY_TITLE_START_MATCH("PartQueryTitleStartMatch", 2),

        PART_QUERY_BODY_AREA_EXACT_MATCH("PartQueryBodyAreaExactMatch", 6),
        PART_QUERY_BODY_AREA_START_MATCH("PartQueryBodyAreaStartMatch", 5),

        WHOLE_QUERY_KEYWORD_EXACT_MATCH("WholeQueryKeywordExactMatch", 6),
        WHOLE_QUERY_KEYWORD_START_MATCH("WholeQueryKeywordStartMatch", 3),
        PART_QUERY_KEYWORD_EXACT_MATCH("PartQueryKeywordExactMatch", 2),
        PART_QUERY_KEYWORD_START_MATCH("PartQueryKeywordStartMatch", 1),

        WHOLE_QUERY_CATEGORY_EXACT_MATCH("WholeQueryCategoryExactMatch", 9),
        WHOLE_QUERY_CATEGORY_START_MATCH("WholeQueryCategoryStartMatch", 8),
        PART_QUERY_CATEGORY_EXACT_MATCH("PartQueryCategoryExactMatch", 6),
        PART_QUERY_CATEGORY_START_MATCH("PartQueryCategoryStartMatch", 3);

        override fun toString(): String {
            return label
        }

    }

    protected inner class RowComparator : Comparator<ListItem> {

        /**
         * Orders rows by score, highest first, and then by title in ascending order using
         * String.compareTo. That comparison is case-sensitive and treats a null title as empty,
         * and rows with equal score and title compare as 0.
         */
        override fun compare(row1: ListItem, row2: ListItem): Int {

            return if (row1.score >= row2.score) {

                if (row1.score > row2.score) {
                    -1

                } else if (row1.score == row2.score) {

                    if ((row1.title ?: "").compareTo(row2.title ?: "") >= 0) {

                        if ((row1.title ?: "").compareTo(row2.title ?: "") > 0) {
                            1

                        } else {
                            0

                        }


                    } else {
                        -1

                    }
                } else {
                    //FIXME: this path can never execute because of outermost if statement
                    0
                }


            } else {
                1

            }
        }
    }

    companion object

}
