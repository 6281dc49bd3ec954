/*
 * Computes a count, sum and average of one column per group in two stages: execLocal aggregates
 * one piece of data, and execGlobal merges several such partial results into one row per group.
 * execGlobal treats every column other than count, sum and average as a grouping key, so the
 * partials must carry the same key columns under the same names. When a piece has fewer rows than
 * minRecords, execLocal returns a single placeholder row with zero count and sum and null keys
 * instead of aggregating.
 */
package dell.emc.datascience.statistics.descriptive;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.utilities.ExceptionUtility;
import dell.emc.datascience.utilities.Utilities;

import java.util.ArrayList;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.RelationalGroupedDataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.MetadataBuilder;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class AverageExecutor {
    /**
     * 
     * @param data Dataset
     * @param columnToAverage String : The name of the column to compute average
     * @param columnsToGroupBy String[] 
     * @param minRecords int
     * @return Dataset of Row
     * @throws ColumnNotFoundException
     */
    public static Dataset<Row> execLocal(Dataset<Row> data, String columnToAverage, String[] columnsToGroupBy, int minRecords)
            throws ColumnNotFoundException {
        // Counting runs a full Spark job over the data. A minRecords of -1, or any value of zero
        // or less, never triggers the placeholder, since a count cannot be negative.
        if (data.count() < minRecords && minRecords != -1) {
            SparkSession session = SparkSession.builder().master("local[4]")
                    .appName("Test").getOrCreate();

            ArrayList<Row> rows = new ArrayList<>();
            StructField[] resultFields = {new StructField("count", DataTypes.LongType, false, new MetadataBuilder().build()),
                    new StructField("sum", DataTypes.DoubleType, true, new MetadataBuilder().build()),
                    new StructField("average", DataTypes.DoubleType, true, new MetadataBuilder().build())};
            StructType resultSchema = new StructType(resultFields);
            rows.add(RowFactory.create(new Long(0), new Double(0), new Double(0)));
            // The frame starts as count, sum, average. The loop prepends keys from last to first,
            // so keys {a, b} first give b, count, sum, average and then a, b, count, sum, average.
            // Keys are typed as strings whatever their type in data.
            Dataset<Row> emptyDataset = session.createDataFrame(rows, resultSchema);
            // the grouping columns come first, as in a grouped result, with no value
            for (int i = columnsToGroupBy.length - 1; i >= 0; i--)
                emptyDataset = emptyDataset.select(functions.lit(null).cast("string").as(columnsToGroupBy[i]), functions.col("*"));
            return emptyDataset;
        }
        
        try {
            data = Utilities.convertColumn(data, columnToAverage, "double");
        } catch (ColumnNotFoundException e) {
            String errorMessage = e.getMessage();

            // An exception with an empty message is not reported as a missing column; its cause is
            // rethrown unchecked.
            if (!errorMessage.equals("")) {
                errorMessage = "Cannot find column to compute average: (" + errorMessage + ")";
                throw new ColumnNotFoundException(errorMessage, e);
            } else {
                throw new RuntimeException(e.getCause());
            }
        }

        // Do the grouping by operation
        RelationalGroupedDataset groupedDataset = Utilities.groupByCols(data, columnsToGroupBy);

        try {
            // count and avg both skip null values, so in every group average equals sum divided by
            // count, which execGlobal relies on when it weights averages.
            return groupedDataset.agg(functions.count(functions.col(columnToAverage)).as("count"),
                functions.sum(functions.col(columnToAverage)).as("sum"),
                functions.avg(functions.col(columnToAverage)).as("average"));
        } catch (Exception e) {
            String errorMessage = ExceptionUtility.checkColumnsExist(data, new String[]{columnToAverage});

            if (!errorMessage.equals("")) {
                errorMessage = "Cannot find column to compute average: (" + errorMessage + ")";
                throw new ColumnNotFoundException(errorMessage, e);
            } else {
                return data;
            }
        }
    }

    /**
     * 
     * @param data Dataset
     * @return Dataset of Row
     * @throws InvalidDatasetException
     */
    public static Dataset<Row> execGlobal(Dataset<Row> data) throws InvalidDatasetException {
        try {
            // Partials are cast so that counts add as longs and averages and sums multiply and add
            // as doubles.
            data = Utilities.convertColumn(data, "count", "long");
            data = Utilities.convertColumn(data, "average", "double");
            data = Utilities.convertColumn(data, "sum", "double");

        } catch (ColumnNotFoundException e) {
            String errorMessage = e.getMessage();

            if (!errorMessage.equals("")) {
                errorMessage = "Expected \"count\", \"average\" and \"sum\" columns to be present in Dataset";
                throw new InvalidDatasetException(errorMessage, e);

            } else {
                throw new RuntimeException(e.getCause());
            }
        }
        // Whatever remains after dropping the three statistics becomes the grouping key.
        Dataset<Row> groups = data.drop("count", "average", "sum");
        String[] groupingColumns = groups.columns();

        try {
        	RelationalGroupedDataset groupedDataset = Utilities.groupByCols(data, groupingColumns);
            // The merged average is weighted by count: partials (count 2, average 3) and (count 4,
            // average 6) give (2*3 + 4*6) / 6 = 5, the average of all six values.
            Dataset<Row> result = groupedDataset.agg(functions.sum(functions.col("count")).as("count"),
                functions.sum(functions.col("count").multiply(functions.col("average"))).as("count*average"),
                functions.sum(functions.col("sum")).as("sum")).withColumn("average", functions.col("count*average").divide(functions.col("count"))).drop("count*average");
            return result;
        } catch (ColumnNotFoundException e) {
            e.printStackTrace();
            return null;
        }

    }
}
