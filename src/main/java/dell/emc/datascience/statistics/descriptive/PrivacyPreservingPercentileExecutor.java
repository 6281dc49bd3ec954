/*
 * Computes a percentile across several data holders as a two-phase exchange of local and global
 * steps, where each local step returns only aggregates. execLocal scales the chosen column to
 * integers by 10^precision. In iteration 1, each holder reports its own percentile and row count,
 * and execGlobalIter1 merges them into a global count, a min–max search range and a midpoint
 * candidate. In iteration 2, each holder counts rows below and above that candidate, widening the
 * counts into ranges by securityPoints when they come near counts it reported before.
 * execGlobalIter2 then either stops with bounds or narrows the range and carries updated minValue,
 * maxValue, percentileCandidate and loopNumber forward.
 */
package dell.emc.datascience.statistics.descriptive;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.lit;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.MetadataBuilder;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivacyPreservingPercentileExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(PrivacyPreservingPercentileExecutor.class);

    /**
     * Entry point for one holder. A terminateFirstIteration value of "true" in the global output
     * is compared as a string, so it matches whether the column holds a boolean or text, and the
     * global output is then returned unchanged. Iterations other than 1 and 2 yield null.
     */
    public static Dataset<Row> execLocal(Dataset<Row> data, String columnToPercentile, int percentileK, int iteration, Dataset<Row> globalOutput, Dataset<Row> prevOutputs, int precision, int securityPoints, int minRecords) throws ColumnNotFoundException {
        if(globalOutput != null) {
            boolean terminateFirstIteration = (Arrays.asList(globalOutput.columns()).contains("terminateFirstIteration") && globalOutput.select("terminateFirstIteration").first().get(0).toString().equals("true"));
            if(terminateFirstIteration) {
                return globalOutput;
            }
        }

        // Scaling happens before both branches so local counts and the global candidate use the
        // same integer units; with precision 2, 3.14 becomes 314.
        Dataset<Row> newApproxDataset = setDataPrecision(precision, data, columnToPercentile);

        switch (iteration) {
            case 1:
                return execLocalIter1(newApproxDataset, columnToPercentile, percentileK, iteration, globalOutput, prevOutputs, precision, securityPoints, minRecords);
            case 2:
                return execLocalIter2(newApproxDataset, columnToPercentile, percentileK, iteration, globalOutput, prevOutputs, precision, securityPoints);
            default:
                break;
        }
        return null;
    }

    /**
     * Reports the local percentile value together with the local row count and percentileK. When
     * the holder has fewer than minRecords rows, a single placeholder row (0, 0, 0) is returned
     * instead of any statistic; a minRecords of -1 disables this check.
     */
    private static Dataset<Row> execLocalIter1(Dataset<Row> newApproxDataset, String columnToPercentile, int percentileK, int iteration, Dataset<Row> globalOutput, Dataset<Row> prevOutputs, int precision, int securityPoints, int minRecords) throws ColumnNotFoundException {
        long count = newApproxDataset.count();
        if(count < minRecords && minRecords !=-1) {
            // getOrCreate returns the already active session if there is one, so the placeholder
            // is built in the running Spark context.
            SparkSession session = SparkSession.builder().master("local[4]").appName("Test").getOrCreate();
            ArrayList<Row> rows = new ArrayList<>();
            StructField[] resultFields = {
            		new StructField("percentile",DataTypes.LongType,false,new MetadataBuilder().build()),
            		new StructField("percentilek",DataTypes.IntegerType,true,new MetadataBuilder().build()),
            		new StructField("count",DataTypes.IntegerType,true,new MetadataBuilder().build())
            	};
            StructType resultSchema = new StructType(resultFields);
            rows.add(RowFactory.create(0l,0,0));
            Dataset<Row> emptyDataset=  session.createDataFrame(rows, resultSchema);
            return emptyDataset;
        }
        if(count > 0) {
            Dataset<Row> sortedData = newApproxDataset.select(col(columnToPercentile)).sort(col(columnToPercentile));
            // percentileK is a whole percentage, so 90 becomes the 0.9 quantile.
            double[] requestedPercentile = {(double) percentileK / 100};
            // A relative error of 0.0 makes approxQuantile compute the exact quantile, which is a
            // value that occurs in the column.
            double[] percentileArray = sortedData.stat().approxQuantile(columnToPercentile, requestedPercentile, 0.0);
            // The scaled column is already long, so this cast only turns the returned double back
            // into an integer.
            long percentile = (long) percentileArray[0];
            // The rows holding that value are renamed to percentile and deduplicated, leaving one
            // row for the value, to which count and percentileK are then attached.
            Dataset<Row> percentileDataset = sortedData.where(columnToPercentile + " = \"" + percentile + "\"")
                    .withColumnRenamed(columnToPercentile, "percentile").dropDuplicates();

            return percentileDataset.withColumn("count", lit(count)).withColumn("percentileK", lit(percentileK));
        } else {
            // An empty holder returns no rows, but it keeps the count and percentileK columns so
            // the layout matches the non-empty case.
            return newApproxDataset.select(col(columnToPercentile)).withColumn("count", lit(count)).withColumn("percentileK", lit(percentileK));
        }
    }

    /**
     * Counts local rows strictly below and strictly above the global percentileCandidate; rows
     * equal to it fall in neither count. Without prevOutputs, both exact counts are reported as
     * their own bounds. With prevOutputs, a repeat of an earlier count pair is reported exactly. A
     * pair that lies near earlier counts is replaced by ranges built from the first such earlier
     * output. The exact counts are then blanked.
     */
    private static Dataset<Row> execLocalIter2(Dataset<Row> newApproxDataset, String columnToPercentile, int percentileK, int iteration, Dataset<Row> globalOutput, Dataset<Row> prevOutputs, int precision, int securityPoints) throws ColumnNotFoundException {
        globalOutput = Utilities.convertColumn(globalOutput, "percentileCandidate", "long");
        globalOutput = Utilities.convertColumn(globalOutput, "loopNumber", "int");

        long percentileCandidate = globalOutput.select("percentileCandidate").first().getLong(0);
        Dataset<Row> percentileCountBelowCandidate = newApproxDataset.filter(columnToPercentile + " < \"" + percentileCandidate + "\"").groupBy().count();
        Dataset<Row> percentileCountAboveCandidate = newApproxDataset.filter(columnToPercentile + " > \"" + percentileCandidate + "\"").groupBy().count();
        // groupBy() with no columns is a global aggregation, which yields one row even when
        // nothing matches, so first() returns 0 rather than failing.
        long countBelow = percentileCountBelowCandidate.first().getLong(0);
        long countAbove = percentileCountAboveCandidate.first().getLong(0);
        // prevOutputs must carry countBelow, countAbove and percentileCandidate columns; the first
        // two are converted to long before they are compared.
        if(prevOutputs != null) {
            long belowLowerRange = countBelow - securityPoints;
            long belowUpperRange = countBelow + securityPoints;
            long aboveLowerRange = countAbove - securityPoints;
            long aboveUpperRange = countAbove + securityPoints;

            prevOutputs = Utilities.convertColumn(prevOutputs, "countBelow", "long");
            prevOutputs = Utilities.convertColumn(prevOutputs, "countAbove", "long");

            Dataset<Row> sameCount = prevOutputs.filter("countBelow = \"" +  countBelow + "\"" + " AND countAbove = \"" +  countAbove + "\"");
            // When an earlier output has exactly the same countBelow and countAbove, the exact
            // counts are returned with the current candidate.
            if(sameCount.count()>0){
                return globalOutput
                        .withColumn("countBelow", lit(countBelow))
                        .withColumn("countAbove", lit(countAbove))
                        .withColumn("lowerBoundBelow", lit(countBelow))
                        .withColumn("upperBoundBelow", lit(countBelow))
                        .withColumn("lowerBoundAbove", lit(countAbove))
                        .withColumn("upperBoundAbove", lit(countAbove))
                        .withColumn("matchedCandidate", lit(percentileCandidate));
            }
            // Earlier outputs whose counts lie within securityPoints of the current counts
            Dataset<Row> withinSecurityRangeBelow = prevOutputs.filter("countBelow <= \"" + belowUpperRange + "\"" + " AND countBelow >= \"" + belowLowerRange + "\"");
            // An earlier output qualifies if either of its counts lies within securityPoints of
            // the current one. For example, with securityPoints 5 and countBelow 40, any earlier
            // countBelow from 35 to 45 matches.
            Dataset<Row> withinSecurityRangeAbove = prevOutputs.filter("countAbove <= \"" + aboveUpperRange + "\"" + " AND countAbove >= \"" + aboveLowerRange + "\"");
            Dataset<Row> withinSecurityRange  = withinSecurityRangeAbove.union(withinSecurityRangeBelow).dropDuplicates();

            if(withinSecurityRange.count() > 0) {
                withinSecurityRange = Utilities.convertColumn(withinSecurityRange, "percentileCandidate", "long");
                withinSecurityRange = Utilities.convertColumn(withinSecurityRange, "countBelow", "long");
                withinSecurityRange = Utilities.convertColumn(withinSecurityRange, "countAbove", "long");

                // Only the first qualifying earlier output is used; its candidate and counts
                // become the starting bounds.
                long matchedCandidate = withinSecurityRange.select("percentileCandidate").first().getLong(0);

                long upperBoundBelow = withinSecurityRange.select("countBelow").first().getLong(0);
                long lowerBoundBelow = withinSecurityRange.select("countBelow").first().getLong(0);

                long upperBoundAbove = withinSecurityRange.select("countAbove").first().getLong(0);
                long lowerBoundAbove = withinSecurityRange.select("countAbove").first().getLong(0);

                // Example: the matched output has countBelow 40 and countAbove 60, securityPoints
                // is 5, and its candidate is below the current one. This gives a below range of
                // [40, 45] and an above range of [55, 60]. The mirror case widens the other pair,
                // and equal candidates leave all bounds unchanged.
                if(matchedCandidate < percentileCandidate) {
                    upperBoundBelow += securityPoints;
                    lowerBoundAbove -= securityPoints;
                } else if(matchedCandidate > percentileCandidate) {
                    upperBoundAbove += securityPoints;
                    lowerBoundBelow -= securityPoints;
                }

                // Lower bounds are clamped at 0 and upper bounds at the local row count, so
                // widening cannot produce impossible counts.
                lowerBoundAbove = lowerBoundAbove < 0 ? 0 : lowerBoundAbove;
                lowerBoundBelow = lowerBoundBelow < 0 ? 0 : lowerBoundBelow;

                long count = newApproxDataset.count();
                upperBoundAbove = upperBoundAbove > count ? count : upperBoundAbove;
                upperBoundBelow = upperBoundBelow > count ? count : upperBoundBelow;

                // countBelow and countAbove are set to empty strings, so only the ranges and the
                // earlier candidate leave the holder on this path.
                return globalOutput
                        .withColumn("countBelow", lit(""))
                        .withColumn("countAbove", lit(""))
                        .withColumn("lowerBoundBelow", lit(lowerBoundBelow))
                        .withColumn("upperBoundBelow", lit(upperBoundBelow))
                        .withColumn("lowerBoundAbove", lit(lowerBoundAbove))
                        .withColumn("upperBoundAbove", lit(upperBoundAbove))
                        .withColumn("matchedCandidate", lit(matchedCandidate));
            }
        }
        return globalOutput
                .withColumn("countBelow", lit(countBelow))
                .withColumn("countAbove", lit(countAbove))
                .withColumn("lowerBoundBelow", lit(countBelow))
                .withColumn("upperBoundBelow", lit(countBelow))
                .withColumn("lowerBoundAbove", lit(countAbove))
                .withColumn("upperBoundAbove", lit(countAbove))
                .withColumn("matchedCandidate", lit(percentileCandidate));
    }

    /**
     * Merges the local outputs of all holders. The same terminateFirstIteration short-circuit
     * applies here, and iterations other than 1 and 2 return null.
     */
    public static Dataset<Row> execGlobal(Dataset<Row> data, int iteration, int precision) throws InvalidDatasetException, ColumnNotFoundException {
        if(data != null) {
            boolean terminateFirstIteration = (Arrays.asList(data.columns()).contains("terminateFirstIteration") && data.select("terminateFirstIteration").first().get(0).toString().equals("true"));
            if(terminateFirstIteration) {
                return data;
            }
        }

        switch (iteration) {
            case 1:
                return execGlobalIter1(data, iteration, precision);
            case 2:
                return execGlobalIter2(data, iteration, precision);
            default:
                break;
        }
        return null;
    }

    /**
     * Sums the holders' counts through CountExecutor and uses the min and max local percentiles as
     * the search range. For example, 200 and 305 give a candidate of round(505 / 2.0) = 253. If
     * min equals max, that value is the answer and terminateFirstIteration is set so that later
     * calls stop. A null global count is treated as no data and ends the process with null fields.
     */
    public static Dataset<Row> execGlobalIter1(Dataset<Row> data, int iteration, int precision) throws InvalidDatasetException, ColumnNotFoundException {
        Dataset<Row> globalCount = CountExecutor.execGlobal(data.select("count"));

        data = Utilities.convertColumn(data, "percentile", "long");
        data = Utilities.convertColumn(data, "percentileK", "int");

        boolean hasAnyData = !globalCount.first().isNullAt(0);
        if(hasAnyData) {
            Dataset<Row> max = data.agg(org.apache.spark.sql.functions.max("percentile").as("percentile"));
            Dataset<Row> min = data.agg(org.apache.spark.sql.functions.min("percentile").as("percentile"));

            long maxValue = max.first().getLong(0);
            long minValue = min.first().getLong(0);

            if (minValue == maxValue) {
                return globalCount
                        .withColumn("LowerBoundPercentile", lit(minValue))
                        .withColumn("UpperBoundPercentile", lit(maxValue))
                        .withColumn("terminate", lit(true))
                        .withColumn("terminateFirstIteration", lit(true));
            }

            // Dividing by 2.0 keeps the half before rounding; integer division would give 252
            // instead of 253 in the example above.
            long percentileCandidate = Math.round((maxValue + minValue) / 2.0);
            return globalCount
                    .withColumnRenamed("count", "globalCount")
                    .withColumn("percentileCandidate", lit(percentileCandidate))
                    .withColumn("terminate", lit(false))
                    .withColumn("iteration", lit(iteration))
                    .withColumn("percentileK", lit(data.select("percentileK").first().getInt(0)))
                    .withColumn("minValue", lit(minValue))
                    .withColumn("maxValue", lit(maxValue))
                    .withColumn("loopNumber",lit(1))
                    .drop("percentile");
        } else {
            return globalCount
                    .withColumnRenamed("count", "globalCount")
                    .withColumn("percentileCandidate", lit(null))
                    .withColumn("terminate", lit(true))
                    .withColumn("iteration", lit(iteration))
                    .withColumn("percentileK", lit(null))
                    .withColumn("minValue", lit(null))
                    .withColumn("maxValue", lit(null))
                    .drop("percentile")
                    .withColumn("loopNumber",lit(1));
        }
    }

    /**
     * Sums each bound column across holders and tests the candidate against the target rank
     * percentileCount. If the candidate passes, the result stops with unscaled bounds. If too many
     * rows may lie above it, the range moves up past the candidate; otherwise it moves down. Each
     * step halves the range and increments loopNumber.
     */
    public static Dataset<Row> execGlobalIter2(Dataset<Row> data, int iteration, int precision) throws InvalidDatasetException, ColumnNotFoundException {
        long lowerBoundBelowCount = getAggCountOfColumn(data, "lowerBoundBelow");
        getAggCountOfColumn(data, "upperBoundBelow");
        long lowerBoundAboveCount = getAggCountOfColumn(data, "lowerBoundAbove");
        getAggCountOfColumn(data, "upperBoundAbove");

        data = Utilities.convertColumn(data, "globalCount", "long");
        data = Utilities.convertColumn(data, "percentileK", "int");
        data = Utilities.convertColumn(data, "percentileCandidate", "long");
        data = Utilities.convertColumn(data, "minValue", "long");
        data = Utilities.convertColumn(data, "maxValue", "long");
        data = Utilities.convertColumn(data, "loopNumber", "int");
        data = Utilities.convertColumn(data, "terminate", "boolean");

        long globalCount = data.select("globalCount").first().getLong(0);
        int percentileK = data.select("percentileK").first().getInt(0);
        int loopNumber = data.select("loopNumber").first().getInt(0);

        // Target rank: with percentileK 90 and globalCount 25, ceil(22.5) gives 23.
        long percentileCount = (long) (Math.ceil(((double)percentileK / 100) * globalCount));
        long percentileCandidate = data.select("percentileCandidate").first().getLong(0);
        long minValue = data.select("minValue").first().getLong(0);
        long maxValue = data.select("maxValue").first().getLong(0);
        // In the 90/25 example the candidate is accepted when at most 22 rows may lie below it and
        // at most 2 above, judged by the summed lower bounds.
        if(lowerBoundBelowCount <= (percentileCount - 1) && lowerBoundAboveCount <= (globalCount - percentileCount)) {
            data = Utilities.convertColumn(data, "matchedCandidate", "long");
            Dataset<Row> max = data.agg(org.apache.spark.sql.functions.max("matchedCandidate").as("maxMatchedCand"));
            Dataset<Row> min = data.agg(org.apache.spark.sql.functions.min("matchedCandidate").as("minMatchedCand"));

            // Dividing by 10^precision undoes the scaling from setDataPrecision, so 314 with
            // precision 2 is reported as 3.14.
            double maxMatchedCand = max.first().getLong(0)/ Math.pow(10, precision);
            double minMatchedCand = min.first().getLong(0)/ Math.pow(10, precision);
            double percentileCandPrecise = percentileCandidate/ Math.pow(10, precision);

            // The reported interval is stretched so that it always contains the current candidate
            // as well as every matched candidate.
            maxMatchedCand = maxMatchedCand > percentileCandPrecise ? maxMatchedCand : percentileCandPrecise;
            minMatchedCand = minMatchedCand < percentileCandPrecise  ? minMatchedCand : percentileCandPrecise;

            // Replacing terminate with a constant and keeping only that column lets dropDuplicates
            // collapse all holder rows into one.
            return data
                    .drop("terminate")
                    .withColumn("terminate", lit(true))
                    .select("terminate")
                    .dropDuplicates()
                    .withColumn("LowerBoundPercentile", lit(minMatchedCand))
                    .withColumn("UpperBoundPercentile", lit(maxMatchedCand))
                    .withColumn("loopNumber", lit(loopNumber + 1));
        } else if(lowerBoundAboveCount >= (((globalCount - percentileCount) + 1))) {

            // Search range [200, 305] with candidate 253 becomes [254, 305], and the new candidate
            // is round(559 / 2.0) = 280.
            minValue = percentileCandidate + 1;
            percentileCandidate = Math.round((maxValue + minValue) / 2.0);

            // The per-holder count and bound columns are dropped, so rows that differed only in
            // them collapse under dropDuplicates.
            return data
                    .drop("iteration", "minValue", "countBelow", "countAbove", "lowerBoundBelow", "upperBoundBelow", "lowerBoundAbove", "upperBoundAbove", "matchedCandidate")
                    .withColumn("iteration", lit(iteration))
                    .withColumn("minValue", lit(minValue))
                    .withColumn("percentileCandidate", lit(percentileCandidate))
                    .dropDuplicates()
                    .withColumn("loopNumber", lit(loopNumber + 1));
        } else {
            // Mirror of the upward step: [200, 305] with candidate 253 becomes [200, 252], and the
            // new candidate is 226.
            maxValue = percentileCandidate - 1;
            percentileCandidate = Math.round((maxValue + minValue) / 2.0);

            return data
                    .drop("iteration", "maxValue", "countBelow", "countAbove", "lowerBoundBelow", "upperBoundBelow", "lowerBoundAbove", "upperBoundAbove", "matchedCandidate")
                    .withColumn("iteration", lit(iteration))
                    .withColumn("maxValue", lit(maxValue))
                    .withColumn("percentileCandidate", lit(percentileCandidate))
                    .dropDuplicates()
                    .withColumn("loopNumber", lit(loopNumber + 1));
        }
    }

    // Scales the column by 10^precision and stores it as long
    private static Dataset<Row> setDataPrecision(int precision, Dataset<Row> data, String columnToPercentile) throws ColumnNotFoundException {
        // A precision of 0 gives a factor of 1, which leaves values unchanged apart from the
        // conversion to long.
        double precisionFactor = Math.pow(10, precision);
        Column columnTimesPrecision = data.col(columnToPercentile).multiply(precisionFactor);
        Dataset<Row> newApproxDataset = data.withColumn(columnToPercentile, columnTimesPrecision);
        newApproxDataset = Utilities.convertColumn(newApproxDataset, columnToPercentile, "long");

        return newApproxDataset;
    }

    /**
     * Renames the column to count so CountExecutor.execGlobal can total it across holders. The
     * totals of the upper-bound columns are computed but not used by the caller.
     */
    private static long getAggCountOfColumn(Dataset<Row> data, String column) throws InvalidDatasetException {
        Dataset<Row> dataCol = data.select(column).withColumnRenamed(column, "count");
        Dataset<Row> countDataset = CountExecutor.execGlobal(dataCol);
        return countDataset.select("count").first().getLong(0);
    }
}
