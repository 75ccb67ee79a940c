/*
 * Checks PatientInformation's small bowel and colon lengths against expected values within 0.05,
 * with each length taken from height, else weight, else age.
 */
package com.bravinor.residualbowelapp.models

import org.junit.Assert.assertEquals
import org.junit.Test

class PatientInformationTest {

    private fun lengths(height: Float? = null, weight: Float? = null, age: Int? = null) =
        PatientInformation(height, weight, age).let { listOf(it.getSmallBowelLength(), it.getColonLength()) }

    /**
     * zip pairs the values in order, with the small bowel first and the colon second.
     */
    private fun assertLengths(expected: List<Double>, actual: List<Float>) =
        expected.zip(actual).forEach { (e, a) -> assertEquals(e, a.toDouble(), 0.05) }

    /** Height wins over weight, weight over age; zero counts as missing. */
    @Test
    fun heightOverWeightOverAge() {
        assertLengths(listOf(169.5, 42.6), lengths(50F, 3F, 40))
        assertLengths(listOf(169.5, 42.6), lengths(50F))
        // A zero height is skipped and the weight is used; with zero weight too the age is used,
        // and with all three zero both lengths are 0.
        assertLengths(listOf(164.96, 41.66), lengths(0F, 3F, 40))
        assertLengths(listOf(178.79, 42.75), lengths(null, 0F, 40))
        assertLengths(listOf(0.0, 0.0), lengths(0F, 0F, 0))
    }

    @Test
    fun fixedLengthsFrom24To32Weeks() {
        // For the ages 24 to 32 tested here the lengths are fixed values, and ages 24 and 26 give
        // the same pair.
        assertLengths(listOf(70.0, 22.7), lengths(age = 24))
        assertLengths(listOf(70.0, 22.7), lengths(age = 26))
        assertLengths(listOf(100.0, 24.4), lengths(age = 27))
        assertLengths(listOf(117.3, 37.7), lengths(age = 32))
        assertLengths(listOf(128.01, 33.91), lengths(age = 33)) // the formulas again
    }
}
