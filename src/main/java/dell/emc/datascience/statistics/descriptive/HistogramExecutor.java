/*
 * Builds a histogram of one numeric column in equal-width slices between a minimum and a maximum,
 * each either given or computed from the data. execLocal builds three parallel when-chains that
 * map each value to a slice label and its lower and upper bound, counts rows per slice, then adds
 * zero-count rows for slices no value fell into. A given minimum adds an open slice below it, and
 * a given maximum adds an open slice at and above it. execGlobal sums the counts of identical
 * slices from several such results.
 */
package dell.emc.datascience.statistics.descriptive;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.when;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.utilities.ExceptionUtility;
import dell.emc.datascience.utilities.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.functions;

/**
 * This class is used specifically for creating Executor methods for Histogram module
 */
public class HistogramExecutor {

    /**
     * @param df Dataset of Row 
     * @param columnToSlice String 
     * @param minV Double 
     * @param maxV Double 
     * @param numberSlices int
     * @return Dataset of Row
     * @throws ColumnNotFoundException
     */
    public static Dataset<Row> execLocal(Dataset<Row> df, String columnToSlice,
                Double minV, Double maxV, int numberSlices) throws ColumnNotFoundException {
    	
    	try {
    		df = Utilities.convertColumn(df, columnToSlice, "double");
        }catch (ColumnNotFoundException e) {
        	String errorMessage = e.getMessage();
        	if(!errorMessage.equals("")) {
        		errorMessage = "Cannot find column: " + "(" + errorMessage + ")";
        		throw new ColumnNotFoundException(errorMessage);
        	}
        }

        boolean defaultMin = (minV == null), defaultMax = (maxV == null);
        // A missing bound is read from the first column of MinimumExecutor or MaximumExecutor run
        // with no grouping keys; minRecords -1 keeps their empty-result shortcut from firing.
        double min = !defaultMin ? minV : MinimumExecutor.execLocal(df, columnToSlice, new String[] {}, -1).first().getDouble(0),
               max = !defaultMax ? maxV : MaximumExecutor.execLocal(df, columnToSlice, new String[] {}, -1).first().getDouble(0);

        DecimalFormat boundFormat = new DecimalFormat("#.00");

        double numberOfDesiredSlices = numberSlices;
        // Example: min 0, max 10 and 5 slices give a slice size of 2.
        double sizeSlice = (max - min) / numberOfDesiredSlices;
        
        Column sliceLabel, sliceMin, sliceMax;
        
        double localmin,localmax;
        // With a given minimum the first slice is (-Infinity, min); otherwise it is [min, min +
        // size).
        if (!defaultMin){
        	localmin = Double.NEGATIVE_INFINITY;
        	localmax = min;
        }
        else{
        	localmin = min;
        	localmax = localmin + sizeSlice;
        	localmax = boundAtMaximum(localmax, max, sizeSlice, defaultMax);
        }
        
        // Each slice holds values at or above its lower bound and below its upper one; values that
        // match no branch get null in all three columns.
        sliceLabel = when(col(columnToSlice).geq(localmin).and(col(columnToSlice).lt(localmax)), "(" + boundFormat.format(localmin) + ", " + boundFormat.format(localmax) + ")");
        sliceMin = when(col(columnToSlice).geq(localmin).and(col(columnToSlice).lt(localmax)), localmin);
        sliceMax = when(col(columnToSlice).geq(localmin).and(col(columnToSlice).lt(localmax)), localmax);
        
        // With min 0, max 10, 5 slices and both bounds computed, the slices are [0,2), [2,4),
        // [4,6), [6,8) and [8,11), the last upper bound moved to max + 1 so that 10 is counted.
        // With both bounds given they are (-Infinity,0), [0,2) to [8,10), and [10,Infinity).
        localmin = localmax;
        localmax = localmin+sizeSlice;
        localmax = boundAtMaximum(localmax, max, sizeSlice, defaultMax);
        // a computed minimum opens the first of the slices, a given one the open slice below them
        for (int i = defaultMin ? 1 : 0; i < numberSlices; i++){
        	sliceLabel = sliceLabel.when(col(columnToSlice).geq(localmin).and(col(columnToSlice).lt(localmax)), "(" + boundFormat.format(localmin) + ", " + boundFormat.format(localmax) + ")") ;
        	sliceMin = sliceMin.when(col(columnToSlice).geq(localmin).and(col(columnToSlice).lt(localmax)), localmin);
        	sliceMax = sliceMax.when(col(columnToSlice).geq(localmin).and(col(columnToSlice).lt(localmax)), localmax);
        	localmin = localmax;
        	localmax = localmin+sizeSlice;
        	localmax = boundAtMaximum(localmax, max, sizeSlice, defaultMax);
        }
        
        if (!defaultMax) {
        	sliceLabel = sliceLabel.when(col(columnToSlice).geq(max), "(" + boundFormat.format(max) + ", " + boundFormat.format(Double.POSITIVE_INFINITY) + ")");
        	sliceMin = sliceMin.when(col(columnToSlice).geq(max), max);
        	sliceMax = sliceMax.when(col(columnToSlice).geq(max), Double.POSITIVE_INFINITY);
        }
        
        Dataset<Row> sliced = df.withColumn("slice", sliceLabel).withColumn("min", sliceMin).withColumn("max", sliceMax);
        
        Dataset<Row> histogram = sliced.sort("min").groupBy("slice", "min", "max" ).count();

        // Add empty slices with a zero count
        if (!defaultMin) {
        	localmin = Double.NEGATIVE_INFINITY;
        	localmax = min;
        }
        else {
        	localmin = min;
        	localmax = localmin + sizeSlice;
        	localmax = boundAtMaximum(localmax, max, sizeSlice, defaultMax);
        }

        // The refill walks the same bounds as the chains above: numberSlices slices, one more for
        // an open lower slice and one more for an open upper slice, so 7 with both bounds given
        // and 5 slices.
        int numberOfCycles;
        
        if (defaultMin)
        	numberOfCycles = numberSlices;
        else
        	numberOfCycles = numberSlices + 1;

        if (!defaultMax)
        	numberOfCycles++;
        
        for (int i = 0; i < numberOfCycles; i++){
        	// A slice is found by its label alone, built with the same format as above so the
        	// strings match, and each check runs a separate Spark job. A missing slice gets a row
        	// in the histogram's own column order: label, min, max, count 0.
        	if (histogram.filter(col("slice").equalTo("(" + boundFormat.format(localmin) + ", " + boundFormat.format(localmax) + ")")).count() < 1){
        		ArrayList<Row> rows = new ArrayList<>();
        		rows.add(RowFactory.create("(" + boundFormat.format(localmin) + ", " + boundFormat.format(localmax) + ")", localmin, localmax, new Long(0)));
        		histogram = histogram.union(histogram.sparkSession().createDataFrame(rows, histogram.schema()));
        	}
        	localmin=localmax;
        	localmax=localmin+sizeSlice;
        	localmax = boundAtMaximum(localmax, max, sizeSlice, defaultMax);
        	// Once the lower bound reaches max, the next slice is the open one above a given
        	// maximum, matching the label built for it earlier.
        	if (localmin >= max) localmax = Double.POSITIVE_INFINITY;
        }
        
        // Drops the group of rows that matched no slice, such as rows with null values.
        histogram = histogram.filter(histogram.col("slice").isNotNull());
        histogram = histogram.sort("min");

        return histogram;
    }

    /**
     * The bound nearest the maximum is the maximum, one past it when the maximum is computed so that
     * it is counted; sums of slice sizes only come near it.
     */
    private static double boundAtMaximum(double bound, double max, double sizeSlice, boolean defaultMax) {
        // Example: with max 10 and size 2, a bound of 9.2 lies within 1 of 10 and becomes 10, or
        // 11 when the maximum was computed, while 8 is left unchanged.
        if (Math.abs(bound - max) <= sizeSlice / 2)
            return defaultMax ? max + 1 : max;
        return bound;
    }

    /**
     * @param df Dataset of Row 
     * @return Dataset of Row
     * @throws InvalidDatasetException
     */
    public static Dataset<Row> execGlobal(Dataset<Row> df) throws InvalidDatasetException {
        try {
            df = Utilities.convertColumn(df, "count", "long");
            df = Utilities.convertColumn(df, "min", "double");
        } catch (ColumnNotFoundException e) {
            String errorMessage = e.getMessage();
            if(!errorMessage.equals("")) {
                errorMessage = "Expected \"count\", \"min\" column to be present in Dataset";
                throw new InvalidDatasetException(errorMessage);
            }
        }
        
        try {
            // Slices from different results merge only when the label and both bounds agree, which
            // holds when each result used the same bounds and slice count; computed bounds that
            // differ between pieces stay as separate rows.
            return df.groupBy("slice", "min", "max").agg(functions.sum("count").as("count"))
                .sort("min");
        } catch (Exception e) {
            String errorMessage = ExceptionUtility.checkColumnsExist(df, new String[]{"slice", "min", "max"});

            if (!errorMessage.equals("")) {
                errorMessage = "Expected \"slice\", \"min\", \"max\" columns to be present in Dataset";
                throw new InvalidDatasetException(errorMessage);
            } else {
                throw new RuntimeException(e);
            }
        }
    }
}
