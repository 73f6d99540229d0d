package app.sight

/** The taxonomy: for each vocabulary, the names of its terms by term id. */
interface TaxonomyModel {
    fun getMap(vocabularyId: Int): Map<Int, String>

    companion object {
        /** The vocabulary of the sight categories. */
        const val TYPE_CATEGORY = 6
    }
}
