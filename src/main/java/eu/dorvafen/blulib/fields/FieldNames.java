/*
 * Gives each text label of the library a named int holding an Android string resource id, copied
 * from the generated R.string field of the same name, so other code can pass the id around and
 * look up the text only when it needs it. A constant and its resource must keep the same name,
 * since each line refers to R.string by that name and the build fails once the resource is renamed
 * or removed. The names run in ASCII order: upper-case MKT, then the double-underscore names, then
 * the lower-case ones, so a new constant goes where its name sorts.
 */
package eu.dorvafen.blulib.fields;

import eu.dorvafen.blulib.R;

// Field-name ids of blulib: the string resources that label tag fields,
// logistics fields and the CSV report.
public class FieldNames {
    public static final int MKT = R.string.MKT;
    /**
     * Names with a leading double underscore; the logistics JSON in TagReadRulesTest uses
     * __shippingBill as its key. Several have a twin without the underscores further down, such as
     * __maxTemp and maxTemp or __decisionParam1 and decisionParam1, and each twin is its own
     * resource with its own id.
     */
    public static final int __carrier = R.string.__carrier;
    public static final int __decisionParam1 = R.string.__decisionParam1;
    public static final int __decisionParam2 = R.string.__decisionParam2;
    public static final int __decisionParam3 = R.string.__decisionParam3;
    public static final int __description = R.string.__description;
    public static final int __location = R.string.__location;
    public static final int __maxTemp = R.string.__maxTemp;
    public static final int __measurementCycle = R.string.__measurementCycle;
    public static final int __minTemp = R.string.__minTemp;
    public static final int __producerName = R.string.__producerName;
    public static final int __productDescription = R.string.__productDescription;
    public static final int __recipientName = R.string.__recipientName;
    public static final int __refrigerationType = R.string.__refrigerationType;
    public static final int __senderEmail = R.string.__senderEmail;
    public static final int __senderName = R.string.__senderName;
    public static final int __shippingBill = R.string.__shippingBill;
    public static final int __startByButton = R.string.__startByButton;
    public static final int __startRecordingDelay = R.string.__startRecordingDelay;
    public static final int __tempHistBins = R.string.__tempHistBins;
    /**
     * Lower-case names, mixing camelCase and snake_case; an underscore sorts after any upper-case
     * letter, so max_temp_recorded follows maxTemp and start_time follows startRecordingDelay.
     */
    public static final int activationEnergy = R.string.activationEnergy;
    public static final int avg_temp = R.string.avg_temp;
    public static final int avg_temp_recorded = R.string.avg_temp_recorded;
    public static final int breaches_count = R.string.breaches_count;
    public static final int breaches_duration = R.string.breaches_duration;
    public static final int calibrationDate = R.string.calibrationDate;
    /**
     * decisionParam1 to decisionParam3 and decisionParamDelta are four separate ids; a digit sorts
     * before a letter, so Delta comes last.
     */
    public static final int decisionParam1 = R.string.decisionParam1;
    public static final int decisionParam2 = R.string.decisionParam2;
    public static final int decisionParam3 = R.string.decisionParam3;
    public static final int decisionParamDelta = R.string.decisionParamDelta;
    public static final int duration = R.string.duration;
    public static final int end_time = R.string.end_time;
    public static final int ext_temp = R.string.ext_temp;
    public static final int finishRecordingPin = R.string.finishRecordingPin;
    public static final int full_temperature_report = R.string.full_temperature_report;
    public static final int humidity = R.string.humidity;
    public static final int limit_breached = R.string.limit_breached;
    public static final int loggerExpirationDate = R.string.loggerExpirationDate;
    public static final int longest_breach_duration = R.string.longest_breach_duration;
    public static final int maxTemp = R.string.maxTemp;
    public static final int max_temp_recorded = R.string.max_temp_recorded;
    public static final int measurementCycle = R.string.measurementCycle;
    public static final int minTemp = R.string.minTemp;
    public static final int min_temp_recorded = R.string.min_temp_recorded;
    public static final int model = R.string.model;
    public static final int readTempPin = R.string.readTempPin;
    public static final int registrationFinishDate = R.string.registrationFinishDate;
    public static final int registrationStartDate = R.string.registrationStartDate;
    public static final int startRecordingDelay = R.string.startRecordingDelay;
    public static final int start_time = R.string.start_time;
    public static final int temperature = R.string.temperature;
    public static final int time = R.string.time;
    public static final int total_duration = R.string.total_duration;
    public static final int utilizedRecordingsCount = R.string.utilizedRecordingsCount;
}
