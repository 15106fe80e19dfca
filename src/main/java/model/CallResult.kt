package model

/**
 * Výsledek kontroly čísla: číslo, jméno, název seznamu, stav a kód.
 */
data class CallResult(
    val phone: String,
    val name: String,
    val list: String,
    val status: String,
    val code: String
)
