package com.bravinor.residualbowelapp.models

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow

data class PatientInformation(var heightCm: Float? = null,
                              var weightKg: Float? = null,
                              var ageWeeks: Int? = null,
                              var ageWeeksString: String = "")
{
    /**
     * Zero counts as missing, which also keeps the height and age formulas from dividing by zero.
     */
    fun isHeightValid() = heightCm != null && heightCm != 0F

    fun isWeightValid() = weightKg != null && weightKg != 0F

    fun isAgeValid() = ageWeeks != null && ageWeeks != 0

    fun getSmallBowelLength() : Float
    {
        // Height wins over weight, and weight over age; with none valid the result is 0. For
        // example, 50 cm gives e^(6.741 - 1.608) ≈ 169.5, and 3 kg gives 2.736 × 3000^0.512 ≈
        // 164.9.
        val formulaLength = when
        {
            isHeightValid() -> getSmallBowelLengthByHeight(heightCm!!)
            isWeightValid() -> getSmallBowelLengthByWeight(weightKg!!)
            // Ages 24 to 32 use fixed lengths and other ages use the formula, so 40 weeks gives
            // 418.183 - 239.39 ≈ 178.8.
            isAgeValid() -> getSmallBowelLengthByAge(ageWeeks!!)
            else -> 0F
        }
        return formulaLength
    }

    // L = e^(6.741 - 80.409(H^-1)), where H is the height in centimeters
    private fun getSmallBowelLengthByHeight(heightInCm : Float) = exp(6.741F - 80.409F / heightInCm)

    // L = 2.736W^0.512, where W is the weight in grams
    private fun getSmallBowelLengthByWeight(weightInKg : Float) = 2.736F * (weightInKg * 1000).pow(.512F)

    // L = 418.183 - 9575.692(A^-1), where A is the age in weeks
    private fun getSmallBowelLengthByAge(ageInWeeks : Int) : Float
    {
        // fixed lengths for ages 24 to 32 weeks
        return when
        {
            (24..26).contains(ageInWeeks) -> 70F
            (27..29).contains(ageInWeeks) -> 100F
            (30..32).contains(ageInWeeks) -> 117.3F
            else -> 418.183F - (9575.692F / ageInWeeks)
        }
    }

    fun getColonLength() : Float
    {
        // Same priority as the small bowel. 50 cm gives 0.111 × 50^1.521 ≈ 42.6, and 3 kg gives
        // 23.659 + 18 = 41.66.
        val length = when
        {
            isHeightValid() -> getColonLengthByHeight(heightCm!!)
            isWeightValid() -> getColonLengthByWeight(weightKg!!)
            // 40 weeks gives 45.969 × ln 40 - 126.823 ≈ 42.8.
            isAgeValid() -> getColonLengthByAge(ageWeeks!!)
            else -> 0F
        }

        return length
    }

    // F = (.111)H^1.521, where H is the height in centimeters
    private fun getColonLengthByHeight(heightInCm : Float) = .111F * (heightInCm).pow(1.521F)

    // F = 23.659 + 0.006W, where W is the weight in grams
    private fun getColonLengthByWeight(weightInKg : Float) = 23.659F + (weightInKg * 1000 * .006F)

    // L = 45.969Ln(gestational age in weeks) - 126.823
    private fun getColonLengthByAge(ageInWeeks : Int) : Float
    {
        // fixed lengths for ages 24 to 32 weeks
        return when
        {
            (24..26).contains(ageInWeeks) -> 22.7F
            (27..29).contains(ageInWeeks) -> 24.4F
            (30..32).contains(ageInWeeks) -> 37.7F
            else -> (45.969F * ln(ageInWeeks.toFloat())) - 126.823F
        }
    }
}
