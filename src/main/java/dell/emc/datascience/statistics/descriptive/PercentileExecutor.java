/*
 * Estimates a percentile of a numeric column over data split into slices, in four rounds that each
 * pair a local step on one slice with a global step that merges the rows of the local outputs.
 * Values are first scaled by 10^precision into longs. Round 1 takes each slice's exact quantile
 * and brackets the search between their minimum and maximum, and round 2 counts values below and
 * above a midpoint candidate and narrows that range. Rounds 3 and 4 gather the values nearest the
 * picked percentile, count around them and their midpoints, and keep the best-fitting point, then
 * divide by 10^precision. Each global output is the globalOutput passed to the next local round,
 * and a terminateFirstIteration flag makes every later call return it unchanged.
 */
package dell.emc.datascience.statistics.descriptive;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.max;
import static org.apache.spark.sql.functions.min;
import static org.apache.spark.sql.functions.sum;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.MetadataBuilder;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * This component uses an iterative procedure to estimate a requested percentile. This procedure runs until a numeric estimate is provided. 
 * <br>
 * <br>
 * The requested percentile is set by the percentile k factor.
 * <br>
 * <br>
 * <h2>Output Descriptions:</h2>
 * 		<h3>Output Schema:</h3>
 * 			The final output is a global percentile value. While the estimate requires more iterations, the global output carries the search state.
 *	<ul>
 *			<li>percentile: An estimate of the requested percentile.
 *			<li>terminate: Boolean- A boolean that signals the search to terminate. 
 *		</ul>
 */
public class PercentileExecutor {
	/**
	 * Local entry point: returns the previous global output untouched when it carries
	 * terminateFirstIteration true, otherwise scales the column and dispatches on iteration; any
	 * iteration outside 1 to 4 yields null.
	 */
	public static Dataset<Row> execLocal(Dataset<Row> data, String columnToPercentile, int percentileK, int iteration, Dataset<Row> globalOutput,
			int precision, int minRecords) throws ColumnNotFoundException {
		if (globalOutput != null) {
			// The flag is compared as text, so it matches whether the column holds a boolean or
			// the string "true"; the column check avoids failing on globals from rounds that never
			// add it.
			boolean terminateFirstIteration = Arrays.asList(globalOutput.columns()).contains("terminateFirstIteration")
					&& globalOutput.select("terminateFirstIteration").first().get(0).toString().equals("true");
			if (terminateFirstIteration)
				return globalOutput;
		}
		// Scaling runs in every round so local values are compared in the same scaled units as the
		// candidates carried in the global output.
		Dataset<Row> newApproxDataset = setDataPrecision(precision, data, columnToPercentile);
		switch (iteration) {
		case 1:
			return (execLocalIter1(newApproxDataset, columnToPercentile, percentileK, iteration, globalOutput, precision, minRecords));

		case 2:
			return (execLocalIter2(newApproxDataset, columnToPercentile, percentileK, iteration, globalOutput, precision));

		case 3:
			return (execLocalIter3(newApproxDataset, columnToPercentile, percentileK, iteration, globalOutput, precision));
		case 4:
			return (execLocalIter4(newApproxDataset, columnToPercentile, percentileK, iteration, globalOutput, precision));
		}

		return null;
	}

	/**
	 * Returns one row per slice with its exact percentile value, row count and k, a placeholder
	 * row when the slice has fewer than minRecords rows (minRecords of -1 disables that check), or
	 * zero rows with the same extra columns when the slice is empty.
	 */
	private static Dataset<Row> execLocalIter1(Dataset<Row> newApproxDataset, String columnToPercentile, int percentileK, int iteration,
			Dataset<Row> globalOutput, int precision, int minRecords) {
		long count = newApproxDataset.count();
		if (count < minRecords && minRecords != -1) {
			// getOrCreate returns the active session if one exists; the placeholder row carries
			// percentile 0 and count 0.
			SparkSession session = SparkSession.builder().master("local[4]").appName("Test").getOrCreate();
			ArrayList<Row> rows = new ArrayList<Row>();
			StructField[] resultFields = {
					new StructField("percentile", DataTypes.LongType, false, new MetadataBuilder().build()),
					new StructField("percentilek", DataTypes.IntegerType, true, new MetadataBuilder().build()),
					new StructField("count", DataTypes.IntegerType, true, new MetadataBuilder().build())};

			StructType resultSchema = new StructType(resultFields);
			rows.add(RowFactory.create(new Long(0), 0, 0));
			Dataset<Row> emptyDataset = session.createDataFrame(rows, resultSchema);
			return (emptyDataset);
		}

		if (count > 0) {
			Dataset<Row> sortedData = newApproxDataset.select(col(columnToPercentile)).sort(col(columnToPercentile));
			// k becomes a fraction, so 90 gives 0.9; a relative error of 0.0 makes approxQuantile
			// compute the exact quantile.
			double requestedPercentile[] = { percentileK / 100.0 };
			double percentileArray[] = sortedData.stat().approxQuantile(columnToPercentile, requestedPercentile, 0.0);
			// approxQuantile returns doubles, so the result is cast back to long to match the
			// scaled column.
			long percentile = (long) percentileArray[0];
			// Keeping only rows equal to the quantile and dropping duplicates leaves a single row,
			// renamed to percentile as the global step reads it.
			Dataset<Row> percentileDataset = sortedData.where(columnToPercentile + " = \"" + percentile + "\"").withColumnRenamed(columnToPercentile, "percentile").dropDuplicates();
			return percentileDataset.withColumn("count", lit(count)).withColumn("percentileK", lit(percentileK));
		} else {
			return newApproxDataset.select(col(columnToPercentile)).withColumn("count", lit(count))
					.withColumn("percentileK", lit(percentileK));
		}
	}

	private static Dataset<Row> execLocalIter2(Dataset<Row> newApproxDataset, String columnToPercentile, int percentileK, int iteration,
			Dataset<Row> globalOutput, int precision) throws ColumnNotFoundException {
		// Carried global columns are converted before getLong, since their stored type may differ
		// from long.
		globalOutput = Utilities.convertColumn(globalOutput, "percentileCandidate", "long");
		long percentileCandidate = globalOutput.select("percentileCandidate").first().getLong(0);
		// groupBy() with no keys is a global aggregation, so count yields one row even when
		// nothing matches and first() reads 0.
		Dataset<Row> percentileCountBelowCandidate = newApproxDataset.filter(columnToPercentile + " < \"" + percentileCandidate + "\"").groupBy().count();
		Dataset<Row> percentileCountAboveCandidate = newApproxDataset.filter(columnToPercentile + " > \"" + percentileCandidate + "\"").groupBy().count();
		long countBelow = percentileCountBelowCandidate.first().getLong(0);
		long countAbove = percentileCountAboveCandidate.first().getLong(0);

		// The local counts ride on the carried global row so the global step still sees the range,
		// candidate and totals.
		return globalOutput.withColumn("countBelow", lit(countBelow)).withColumn("countAbove", lit(countAbove));
	}

	private static Dataset<Row> execLocalIter3(Dataset<Row> newApproxDataset, String columnToPercentile, int percentileK, int iteration,
			Dataset<Row> globalOutput, int precision) throws ColumnNotFoundException {
		globalOutput = Utilities.convertColumn(globalOutput, "percentile", "long");
		globalOutput = Utilities.convertColumn(globalOutput, "globalCount", "long");
		long percentilePicked = globalOutput.select("percentile").first().getLong(0);
		long globalCount = globalOutput.select("globalCount").first().getLong(0);
		// Finds this slice's largest value below, any value equal to and smallest value above the
		// picked percentile; the global round repeats this on their union to get the overall
		// neighbours.
		Dataset<Row> nearestPoints = getNearestPointsFromDataset(newApproxDataset, percentilePicked, columnToPercentile, "localNearestPoints");
		return nearestPoints.withColumn("percentilePicked", lit(percentilePicked)).withColumn("globalCount", lit(globalCount)).withColumn("percentileK",
				lit(percentileK));
	}

	private static Dataset<Row> execLocalIter4(Dataset<Row> newApproxDataset, String columnToPercentile, int percentileK, int iteration,
			Dataset<Row> globalOutput, int precision) throws ColumnNotFoundException {
		Dataset<Row> globalConverted = Utilities.convertColumn(globalOutput, "globalNearestPoints", "long");
		globalConverted = Utilities.convertColumn(globalConverted, "countOfGlobalNearestPoints", "long");
		globalConverted = Utilities.convertColumn(globalConverted, "halfCount", "long");
		globalConverted = Utilities.convertColumn(globalConverted, "globalCount", "long");
		// The number of nearest points and of midpoints to test both come from global round 3.
		long countTotal = globalConverted.select("countOfGlobalNearestPoints").first().getLong(0);
		long halfCount = globalConverted.select("halfCount").first().getLong(0);

		// Sorted ascending so that consecutive entries are neighbours when midpoints are formed
		// below.
		List<Row> globalX = globalConverted.select("globalNearestPoints").sort("globalNearestPoints").collectAsList();
		// Seeds lengths with the first point so the loop has something to union into; the loop
		// computes the same row again, and the final dropDuplicates removes it.
		Dataset<Row> lengths = newApproxDataset.filter(columnToPercentile + " < \"" + globalX.get(0).getLong(0) + "\"").groupBy().count()
				.withColumnRenamed("count", "lengthBelow");
		Dataset<Row> above = newApproxDataset.filter(columnToPercentile + " > \"" + globalX.get(0).getLong(0) + "\"").groupBy().count()
				.withColumnRenamed("count", "lengthAbove");
		long aboveCount = above.first().getLong(0);
		lengths = lengths.withColumn("lengthAbove", lit(aboveCount)).withColumn("Xi", lit(globalX.get(0).getLong(0)));
		// One row per nearest point: the local count strictly below it, strictly above it, and the
		// point as Xi.
		for (int i = 0; i < countTotal; i++) {
			Dataset<Row> newLengths = newApproxDataset.filter(columnToPercentile + " < \"" + globalX.get(i).getLong(0) + "\"").groupBy().count()
					.withColumnRenamed("count", "lengthBelow");
			Dataset<Row> newAbove = newApproxDataset.filter(columnToPercentile + " > \"" + globalX.get(i).getLong(0) + "\"").groupBy().count()
					.withColumnRenamed("count", "lengthAbove");
			long newAboveCount = newAbove.first().getLong(0);
			newLengths = newLengths.withColumn("lengthAbove", lit(newAboveCount)).withColumn("Xi", lit(globalX.get(i).getLong(0)));
			lengths = lengths.union(newLengths);
		}
		// Also evaluate the midpoints between neighbouring nearest points
		for (int i = 0; i < halfCount; i++) {
			// A single point has no neighbour pair; with 2 points halfCount is 1 and with 3 it is
			// 2, so i + 1 stays inside the list.
			if (countTotal == 1)
				break;
			// Midpoints round up: points 10 and 13 give ceil(11.5) = 12, and 10 and 14 give
			// exactly 12.
			long comparison = (long)Math.ceil((globalX.get(i).getLong(0) + globalX.get(i + 1).getLong(0)) / 2.0);
			Dataset<Row> newLengths = newApproxDataset.filter(columnToPercentile + " < \"" + comparison + "\"").groupBy().count()
					.withColumnRenamed("count", "lengthBelow");
			Dataset<Row> newAbove = newApproxDataset.filter(columnToPercentile + " > \"" + comparison + "\"").groupBy().count()
					.withColumnRenamed("count", "lengthAbove");
			long newAboveCount = newAbove.first().getLong(0);
			newLengths = newLengths.withColumn("lengthAbove", lit(newAboveCount)).withColumn("Xi", lit(comparison));
			lengths = lengths.union(newLengths);
		}
		long globalCount = globalConverted.select("globalCount").first().getLong(0);
		// dropDuplicates removes the repeated seed row and a midpoint that lands on a point;
		// sorting by Xi orders the candidates.
		return lengths.dropDuplicates().withColumn("globalCount", lit(globalCount)).withColumn("percentileK", lit(percentileK)).sort(col("Xi"));
	}

	/**
	 * Global entry point with the same terminateFirstIteration pass-through; null data skips the
	 * flag check, and iteration outside 1 to 4 yields null.
	 */
	public static Dataset<Row> execGlobal(Dataset<Row> data, int iteration, int precision) throws InvalidDatasetException, ColumnNotFoundException {
		if (data != null) {
			boolean terminateFirstIteration = Arrays.asList(data.columns()).contains("terminateFirstIteration")
					&& data.select("terminateFirstIteration").first().get(0).toString().equals("true");
			if (terminateFirstIteration)
				return data;
		}
		switch (iteration) {
		case 1:
			return execGlobalIter1(data, iteration, precision);
		case 2:
			return execGlobalIter2(data, iteration, precision);
		case 3:
			return execGlobalIter3(data, iteration, precision);
		case 4:
			return (execGlobalIter4(data, iteration, precision));
		}
		return null;
	}

	public static Dataset<Row> execGlobalIter1(Dataset<Row> data, int iteration, int precision) throws InvalidDatasetException, ColumnNotFoundException {
		Dataset<Row> globalCount = CountExecutor.execGlobal(data.select("count"));
		data = Utilities.convertColumn(data, "percentile", "long");
		data = Utilities.convertColumn(data, "percentilek", "int");
		// A null total in the merged count is treated as no data: the search is marked terminated
		// and the range and candidate columns are null.
		boolean hasAnyData = !globalCount.first().isNullAt(0);
		if (hasAnyData) {
			Dataset<Row> max = data.agg(max("percentile").as("percentile"));
			Dataset<Row> min = data.agg(min("percentile").as("percentile"));

			long maxValue = max.first().getLong(0);
			long minValue = min.first().getLong(0);
			// When all slices report the same value it is the answer, so terminate and
			// terminateFirstIteration are set and every later local and global call returns this
			// row. For example, slices reporting 40 and 40 end here.
			if (minValue == maxValue) {
				return (min.withColumn("terminate", lit(true)).withColumn("terminateFirstIteration", lit(true)));
			}

			// The first candidate is the midpoint of the bracket: minimum 20 and maximum 85 give
			// round(52.5) = 53.
			long percentileCandidate = Math.round((maxValue + minValue) / 2.0);
			return globalCount.withColumnRenamed("count", "globalCount").withColumn("percentileCandidate", lit(percentileCandidate))
					.withColumn("terminate", lit(false)).withColumn("iteration", lit(iteration))
					.withColumn("percentileK", lit(data.select("percentileK").first().getInt(0))).withColumn("minValue", lit(minValue))
					.withColumn("maxValue", lit(maxValue)).drop("percentile");
		} else {
			return globalCount.withColumnRenamed("count", "globalCount").withColumn("percentileCandidate", lit(null)).withColumn("terminate", lit(true))
					.withColumn("iteration", lit(iteration)).withColumn("percentileK", lit(null)).withColumn("minValue", lit(null))
					.withColumn("maxValue", lit(null)).drop("percentile");
		}
	}

	public static Dataset<Row> execGlobalIter2(Dataset<Row> data, int iteration, int precision) throws InvalidDatasetException, ColumnNotFoundException {
		data = Utilities.convertColumn(data, "globalCount", "long");
		data = Utilities.convertColumn(data, "percentileK", "int");
		data = Utilities.convertColumn(data, "percentileCandidate", "long");
		data = Utilities.convertColumn(data, "minValue", "long");
		data = Utilities.convertColumn(data, "maxValue", "long");
		data = Utilities.convertColumn(data, "terminate", "boolean");
		Dataset<Row> dataAboveCount = data.drop("countBelow").withColumnRenamed("countAbove", "count");
		Dataset<Row> dataBelowCount = data.drop("countAbove").withColumnRenamed("countBelow", "count");
		Dataset<Row> countBelowDataset = CountExecutor.execGlobal(dataBelowCount);
		Dataset<Row> countAboveDataset = CountExecutor.execGlobal(dataAboveCount);
		long countBelow = countBelowDataset.select("count").first().getLong(0);
		long countAbove = countAboveDataset.select("count").first().getLong(0);
		long globalCount = countAboveDataset.select("globalCount").first().getLong(0);
		int percentileK = countAboveDataset.select("percentileK").first().getInt(0);
		// Target rank in the sorted data: k = 90 with globalCount 25 gives ceil(22.5) = 23, the
		// 23rd smallest value.
		long percentileCount = (long) Math.ceil(percentileK / 100.0 * globalCount);
		long percentileCandidate = countAboveDataset.select("percentileCandidate").first().getLong(0);
		long minValue = countAboveDataset.select("minValue").first().getLong(0);
		long maxValue = countAboveDataset.select("maxValue").first().getLong(0);
		// The candidate is accepted when at most rank - 1 values lie below and at most N - rank
		// lie above, so it can occupy that rank; for N = 25 and rank 23 that means countBelow <=
		// 22 and countAbove <= 2.
		if (countBelow <= percentileCount - 1 && countAbove <= globalCount - percentileCount) {
			return (countAboveDataset.drop("terminate", "count").withColumn("terminate", lit(true))
					.withColumnRenamed("percentileCandidate", "percentile"));
		}

		// Too many values above means the target lies higher, so the lower bound moves past the
		// candidate: minimum 20, maximum 85, candidate 53 and countAbove 5 (at least 3) give
		// minimum 54 and candidate round(69.5) = 70.
		if (countAbove >= globalCount - percentileCount + 1) {
			minValue = percentileCandidate + 1;
			percentileCandidate = Math.round((maxValue + minValue) / 2.0);
			// terminate stays false, and the iteration column is replaced with the current round
			// number.
			return (countAboveDataset.drop("iteration", "minValue", "count").withColumn("iteration", lit(iteration)).withColumn("minValue", lit(minValue))
					.withColumn("percentileCandidate", lit(percentileCandidate)));
		} else {
			// Otherwise too many values lie below, so the upper bound drops under the candidate:
			// with minimum 20 and candidate 53, the maximum becomes 52 and the next candidate
			// round(36.0) = 36.
			maxValue = percentileCandidate - 1;
			percentileCandidate = Math.round((maxValue + minValue) / 2.0);
			return (countAboveDataset.drop("iteration", "maxValue", "count").withColumn("iteration", lit(iteration)).withColumn("maxValue", lit(maxValue))
					.withColumn("percentileCandidate", lit(percentileCandidate)));
		}

	}

	public static Dataset<Row> execGlobalIter3(Dataset<Row> data, int iteration, int precision) throws InvalidDatasetException, ColumnNotFoundException {
		data = Utilities.convertColumn(data, "globalCount", "long");
		data = Utilities.convertColumn(data, "percentileK", "int");
		data = Utilities.convertColumn(data, "percentilePicked", "long");
		long percentilePicked = data.select("percentilePicked").first().getLong(0);
		long globalCount = data.select("globalCount").first().getLong(0);
		int percentileK = data.select("percentileK").first().getInt(0);
		// Applying the nearest-point search to the merged local neighbours gives the overall
		// largest value below, the equal value and the smallest value above, so at most three
		// rows.
		Dataset<Row> nearestPoints = getNearestPointsFromDataset(data, percentilePicked, "localNearestPoints", "globalNearestPoints");
		// halfCount is how many midpoints local round 4 tests: 3 points give ceil(1.5) = 2 and 2
		// points give 1.
		long countOfPoints = (long) Math.ceil(nearestPoints.count() / 2.0);
		return nearestPoints.withColumn("countOfGlobalNearestPoints", lit(nearestPoints.count())).withColumn("halfCount", lit(countOfPoints))
				.withColumn("globalCount", lit(globalCount)).withColumn("percentileK", lit(percentileK));
	}

	public static Dataset<Row> execGlobalIter4(Dataset<Row> data, int iteration, int precision) throws InvalidDatasetException, ColumnNotFoundException {
		data = Utilities.convertColumn(data, "globalCount", "long");
		data = Utilities.convertColumn(data, "percentileK", "int");
		data = Utilities.convertColumn(data, "lengthBelow", "double");
		data = Utilities.convertColumn(data, "lengthAbove", "double");

		// Lengths for the same Xi are summed across slices, giving overall counts below and above
		// each candidate point.
		Dataset<Row> aggregatedLengthSum = data.groupBy("Xi").agg(sum(col("lengthBelow")).as("lengthBelow"), sum(col("lengthAbove")).as("lengthAbove"));

		long globalCount = data.select("globalCount").first().getLong(0);
		int percentileK = data.select("percentileK").first().getInt(0);

		long percentileCount = (long) Math.ceil(percentileK / 100.0 * globalCount);
		// For N = 25 and k = 90, percentileCount is 23 and percentileCompareAbove is 2.
		long percentileCompareAbove = globalCount - percentileCount;

		// Keeps only points with no more than the target number of values below and no more than N
		// minus that number above.
		Dataset<Row> filteredPoints = aggregatedLengthSum
				.filter("lengthBelow <= \"" + percentileCount + "\" AND lengthAbove <= \"" + percentileCompareAbove + "\"");

		// Both differences are target minus actual, which the filter keeps non-negative; they
		// measure the slack left under each bound.
		Column columnDifferenceBelow = filteredPoints.col("lengthBelow").minus(percentileCount);
		columnDifferenceBelow = columnDifferenceBelow.multiply(-1);
		Column columnDifferenceAbove = filteredPoints.col("lengthAbove").minus(percentileCompareAbove);
		columnDifferenceAbove = columnDifferenceAbove.multiply(-1);

		Dataset<Row> differenceDataset = filteredPoints.withColumn("lengthBelowDiff", columnDifferenceBelow).withColumn("lengthAboveDiff",
				columnDifferenceAbove);

		// selectExpr names the summed column by its expression text, "(lengthBelowDiff +
		// lengthAboveDiff)", which is why the min and the filter below use that name.
		Dataset<Row> combinedDifference = differenceDataset.selectExpr("Xi", "lengthBelowDiff + lengthAboveDiff");
		Dataset<Row> minDiff = combinedDifference.agg(min("(lengthBelowDiff + lengthAboveDiff)").as("leastDiff"));

		double minDiffVal = minDiff.first().getDouble(0);

		// Every Xi tied for the smallest slack is kept, so more than one row can come back. With
		// targets 23 and 2, counts 22 below and 2 above give slack 1 + 0 = 1, beating 21 and 2
		// with slack 2.
		Dataset<Row> percentileFinal = combinedDifference.filter("(lengthBelowDiff + lengthAboveDiff) = \"" + minDiffVal + "\"");
		percentileFinal = percentileFinal.select("Xi").withColumnRenamed("Xi", "percentile");
		// The chosen point is divided back to the column's original units.
		return returnPercentileToNormal(precision, percentileFinal, "percentile");
	}

	// Scales the column by 10^precision and converts it to long so the search runs on whole numbers
	private static Dataset<Row> setDataPrecision(int precision, Dataset<Row> data, String columnToPercentile) throws ColumnNotFoundException {
		// With precision 2, the value 3.14159 becomes 314.159 before the long conversion;
		// precision 0 multiplies by 1 and leaves values unscaled.
		double precisionFactor = Math.pow(10, precision);
		Column columnTimesPrecision = data.col(columnToPercentile).multiply(precisionFactor);
		Dataset<Row> newApproxDataset = data.withColumn(columnToPercentile, columnTimesPrecision);
		newApproxDataset = Utilities.convertColumn(newApproxDataset, columnToPercentile, "long");
		return newApproxDataset;
	}

	private static Dataset<Row> returnPercentileToNormal(int precision, Dataset<Row> data, String columnToPercentile) throws ColumnNotFoundException {
		double precisionFactor = Math.pow(10, precision);
		// Reverses the scaling: a scaled 314 with precision 2 becomes 3.14.
		Column columnTimesPrecision = data.col(columnToPercentile).divide(precisionFactor);
		Dataset<Row> newApproxDataset = data.withColumn(columnToPercentile, columnTimesPrecision);
		return newApproxDataset;
	}

	/**
	 * Returns up to three rows under outputColumnName: the largest value below the point, the
	 * point itself if present, and the smallest value above. An empty side yields zero rows with
	 * the same column name so the unions line up.
	 */
	private static Dataset<Row> getNearestPointsFromDataset(Dataset<Row> data, long pointToCompareAgainst, String columnToGetPointsFrom,
			String outputColumnName) {
		try {
			// A conversion failure is printed and the search continues on the unconverted data.
			data = Utilities.convertColumn(data, columnToGetPointsFrom, "long");
		} catch (ColumnNotFoundException e) {
			e.printStackTrace();
		}
		Dataset<Row> dataBelowCandidate = data.filter(columnToGetPointsFrom + " < \"" + pointToCompareAgainst + "\"");
		Dataset<Row> dataAboveCandidate = data.filter(columnToGetPointsFrom + " > \"" + pointToCompareAgainst + "\"");
		Dataset<Row> dataEqualCandidate = data.filter(columnToGetPointsFrom + " = \"" + pointToCompareAgainst + "\"");

		Dataset<Row> nearestPointBelow;
		if (dataBelowCandidate.count() > 0) {
			// max over a non-empty side is one row, the value closest from below.
			nearestPointBelow = dataBelowCandidate.agg(max(columnToGetPointsFrom).as(outputColumnName));
		} else {
			nearestPointBelow = dataBelowCandidate.select(columnToGetPointsFrom).withColumnRenamed(columnToGetPointsFrom, outputColumnName);
		}
		Dataset<Row> nearestPointAbove;
		if (dataAboveCandidate.count() > 0) {
			nearestPointAbove = dataAboveCandidate.agg(min(columnToGetPointsFrom).as(outputColumnName));
		} else {
			nearestPointAbove = dataAboveCandidate.select(columnToGetPointsFrom).withColumnRenamed(columnToGetPointsFrom, outputColumnName);
		}
		// dropDuplicates collapses repeated equal values into one row.
		Dataset<Row> equalPoints = dataEqualCandidate.select(columnToGetPointsFrom).dropDuplicates().withColumnRenamed(columnToGetPointsFrom,
				outputColumnName);
		// Rows come out in the order below, equal, above.
		return nearestPointBelow.union(equalPoints).union(nearestPointAbove);
	}

}
