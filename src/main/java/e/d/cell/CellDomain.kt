package e.d.cell

/**
 * The services a cell or signal sample belongs to: a sample of the default subscription serves
 * both voice and data.
 */
object CellDomain {
    enum class CellDomainType {
        VOICE,
        DATA
    }

    @JvmField
    val ALL: Set<CellDomainType> = setOf(CellDomainType.VOICE, CellDomainType.DATA)
}
