/*
 * The enums the channels carry as ordinals, and EnumValues to turn an index into one enum's
 * values.
 */
package enums

enum class Source { DEFAULT, SERVER, CACHE }

enum class AggregateSource { SERVER }

enum class AggregateType { COUNT, SUM, AVERAGE }

enum class IndexRequest { ENABLE_INDEX_AUTO_CREATION, DISABLE_INDEX_AUTO_CREATION, DELETE_ALL_INDEXES }

/**
 * valuesOf throws IndexOutOfBoundsException for n outside 0 to 3.
 */
object EnumValues {
    // 0 Source, 1 AggregateSource, 2 AggregateType, 3 IndexRequest.
    fun valuesOf(n: Int): List<Enum<*>> =
        listOf(Source.entries, AggregateSource.entries, AggregateType.entries, IndexRequest.entries)[n]

    fun ordinal(value: Enum<*>) = value.ordinal
}
