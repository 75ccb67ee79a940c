/*
 * Nested enums inside an otherwise empty Enums class hold the app's fixed choice sets, and some of
 * them carry an extra value with each constant: a string resource id, a percentage or a step
 * number.
 */
package com.bravinor.residualbowelapp.helpers

import com.bravinor.residualbowelapp.R

class Enums {
    enum class ReportProgress(){
        CREATE_RECORD,
        RESECTION_DATA,
        REPORT
    }
    /*
         enum class SBSType defines three options
     */
    enum class SBSType {
        TYPE_1,
        TYPE_2,
        TYPE_3
    }
    /**
     * stringResId is a var, so a constant's resource id can be reassigned at runtime, and every
     * user of that constant then sees the new id.
     */
    enum class BowelArea(var stringResId: Int){
        DUODENUM(R.string.duodenum),
        JEJUNUM(R.string.jejunum),
        ILEUM(R.string.ileum),
        ASCENDING_COLON(R.string.ascending_colon),
        TRANSVERSE_COLON(R.string.transverse_colon),
        DESCENDING_COLON(R.string.descending_colon),
        SIGMOID_COLON(R.string.sigmoid_colon)
    }

    enum class DistalProximal{
        NONE,
        DISTAL,
        PROXIMAL
    }

    /**
     * The steps are uneven (25, 50, 60, 75, 100), so percentageValue can't be worked out from the
     * ordinal; for example, PERCENT_60 has ordinal 2.
     */
    enum class VisualEstimationPercentages(val percentageValue: Int){
        PERCENT_25(25),
        PERCENT_50(50),
        PERCENT_60(60),
        PERCENT_75(75),
        PERCENT_100(100)
    }

    /**
     * tutorialStep equals each constant's ordinal, 0 to 32 in declaration order, with
     * RESIDUAL_ADDITIONALINFO at 29 before RESIDUAL_STEP7, so inserting a constant means
     * renumbering every later one.
     */
    enum class TutorialSteps(val tutorialStep: Int){
        INTRO(0),
        PATIENT_INFO(1),
        RESECTION_ANOMALY(2),
        ADD_LENGTH(3),
        EDIT_LENGTH(4),
        REMOVE_LENGTH(5),
        SCAN_LENGTH(6),
        AR_VIEW(7),
        AR_ADD_ANCHOR(8),
        AR_REMOVE(9),
        AR_ADD_MORE_POINTS(10),
        AR_RETURN_TO_RESECTION_ANOMALY(11),
        RESECTION_ANOMALY_DONE(12),
        RESECTION_ANOMALY_VISUAL_ESTIMATION(13),
        RESECTION_ANOMALY_VISUAL_ESTIMATION_SELECTION(14),
        RESECTION_ANOMALY_GO_TO_REPORT(15),
        ADDITIONAL_INFO(16),
        SBS_TYPE_SELECTION(17),
        SBS_TYPE_GO_TO_REPORT(18),
        REPORT_SEND_EMAIL(19),
        REPORT_PDFTYPE(20),
        REPORT_DELETE(21),
        REPORT_DONE(22),
        RESIDUAL_STEP1(23),
        RESIDUAL_STEP2(24),
        RESIDUAL_STEP3(25),
        RESIDUAL_STEP4(26),
        RESIDUAL_STEP5(27),
        RESIDUAL_STEP6(28),
        RESIDUAL_ADDITIONALINFO(29),
        RESIDUAL_STEP7(30),
        RESIDUAL_STEP8(31),
        RESIDUAL_STEP9(32)
    }

}
