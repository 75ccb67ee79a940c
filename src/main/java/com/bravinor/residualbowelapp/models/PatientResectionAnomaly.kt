/*
 * Holds one measured bowel segment, an area and a positive length, and passes it between Android
 * components as a Parcelable. The parcel constructor reads the area, then the length, in the same
 * order writeToParcel writes them.
 */
package com.bravinor.residualbowelapp.models

import android.os.Parcel
import android.os.Parcelable

import com.bravinor.residualbowelapp.helpers.Enums.BowelArea

class PatientResectionAnomaly : Parcelable {
    var area: BowelArea

    var length: Float = 0f
        set(value) {
            // Zero, negative and NaN lengths throw and leave the old value in place; the
            // constructors also go through this check.
            if (value > 0) {
                field = value
            } else {
                throw NumberFormatException("PatientResectionAnomaly length must be positive and greater than zero")
            }
        }

    constructor(area: BowelArea, length: Float) {
        this.area = area
        this.length = length
    }

    constructor(parcel: Parcel) : this(
        (parcel.readSerializable() as BowelArea),
        parcel.readFloat()) {}

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(area)
        parcel.writeFloat(length)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PatientResectionAnomaly> {
        override fun createFromParcel(parcel: Parcel): PatientResectionAnomaly {
            return PatientResectionAnomaly(parcel)
        }

        override fun newArray(size: Int): Array<PatientResectionAnomaly?> {
            return arrayOfNulls(size)
        }
    }

}
