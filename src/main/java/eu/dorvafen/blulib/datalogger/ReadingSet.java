/*
 * Holds one run of decoded logger samples as parallel short arrays: main values plus optional min
 * and max arrays. Two constructors concatenate several readings, in list order, into arrays of a
 * size the caller gives.
 */
package eu.dorvafen.blulib.datalogger;

import java.util.ArrayList;

public class ReadingSet {

        /**
         * One entry per sample. minValues and maxValues stay null unless their flag is set, so
         * readers must check for null.
         */
        private short[] values;

        private short[] minValues;

        private short[] maxValues;

    public ReadingSet(ArrayList<TagReader.TimedReading> samples, int totalSize, boolean hasMinRepresentation, boolean hasMaxRepresentation) {
        fill(samples, totalSize, hasMinRepresentation, hasMaxRepresentation);
    }

    /**
     * Allocates arrays of totalSize, then copies each sample's arrays at a running offset. For
     * example, sizes 3 and 5 with totalSize 8 fill indexes 0..2 and 3..7. If totalSize is larger
     * than the sum, the tail stays zero; if smaller, arraycopy throws IndexOutOfBoundsException.
     * When a min or max flag is set, every sample needs that array at least as long as its size.
     */
    private void fill(ArrayList<TagReader.TimedReading> samples, int totalSize, boolean hasMinRepresentation, boolean hasMaxRepresentation) {
        values = new short[totalSize];
        if (hasMinRepresentation) {
            minValues = new short[totalSize];
        }
        if (hasMaxRepresentation) {
            maxValues = new short[totalSize];
        }
        int off = 0;
        for (int i=0; i<samples.size(); i++) {
            System.arraycopy(samples.get(i).data.getValues(), 0, values, off, samples.get(i).data.size());
            if (hasMinRepresentation) {
                System.arraycopy(samples.get(i).data.getMinValues(), 0, minValues, off, samples.get(i).data.size());
            }
            if (hasMaxRepresentation) {
                System.arraycopy(samples.get(i).data.getMaxValues(), 0, maxValues, off, samples.get(i).data.size());
            }
            off += samples.get(i).data.size();
        }
    }
    /**
     * Wraps each set with a zero timestamp so the shared fill path can concatenate them in list
     * order.
     */
    public ReadingSet(ArrayList<ReadingSet> values, int totalSize, boolean hasMinRepresentation, boolean hasMaxRepresentation, boolean ignoreTimestamps) {
        ArrayList<TagReader.TimedReading> samples = new ArrayList<>(values.size());
        for (ReadingSet d: values) {
            samples.add(new TagReader.TimedReading(0, d));
        }
        fill(samples, totalSize, hasMinRepresentation, hasMaxRepresentation);
    }
    public ReadingSet() {

    }

    /**
     * A set made with the no-argument constructor reports 0 until values are assigned.
     */
    public int size() {
        if (values == null) {
            return 0;
        }
        return values.length;
    }

    public short[] getValues() {
        return values;
    }

    public void setValues(short[] values) {
        this.values = values;
    }

    public short[] getMinValues() {
        return minValues;
    }

    public void setMinValues(short[] minValues) {
        this.minValues = minValues;
    }

    public short[] getMaxValues() {
        return maxValues;
    }

    public void setMaxValues(short[] maxValues) {
        this.maxValues = maxValues;
    }

}
