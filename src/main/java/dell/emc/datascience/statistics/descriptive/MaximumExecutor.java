/*
 * Finds the largest value of one column per group in two stages. execLocal computes a maximum and
 * a count of non-null values for one piece of data, and execGlobal merges such partials by taking
 * the largest maximum and summing the counts. In execGlobal every column other than max and count
 * is a grouping key, so the partials must carry the same key columns.
 */
package dell.emc.datascience.statistics.descriptive;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.utilities.Utilities;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.RelationalGroupedDataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;

/**
 * This class is used specifically for creating Executor methods for Maximum module
 */
public class MaximumExecutor {
    /**
     * @param df            Dataset of Row
     * @param columnToGetMax   String 
     * @param columnsToGroupBy String[] 
     * @param minRecords       int
     * @return Dataset of Row
     * @throws ColumnNotFoundException
     */
    public static Dataset<Row> execLocal(Dataset<Row> df, String columnToGetMax, String[] columnsToGroupBy, int minRecords)
            throws ColumnNotFoundException {


        try {
        	// Counting runs a Spark job; below minRecords the result is an empty DataFrame with no
        	// columns, not a row per group.
        	if (df.count() < minRecords) {
            	SparkSession sparkSession = SparkSession.builder().master("local[4]").appName("DatasetCreation").getOrCreate();
            	return sparkSession.emptyDataFrame();
            }
            // Casting to double makes max compare numbers rather than, for a string column, text.
            df = Utilities.convertColumn(df, columnToGetMax, "double");
        }catch(ColumnNotFoundException e) {
        	String errorMessage = e.getMessage();
        	if(!errorMessage.equals("")) {
        		errorMessage = "Cannot find column to get maximum: " + "("+errorMessage+")";
        		throw new ColumnNotFoundException(errorMessage);
        	}
        }

        // Do the grouping by operation
        RelationalGroupedDataset groupedDataset = Utilities.groupByCols(df, columnsToGroupBy);
        // The count keeps how many non-null values stood behind each maximum, so the global step
        // can total them.
        return groupedDataset.agg(
                functions.max(columnToGetMax).as("max"),
                functions.count(columnToGetMax).as("count")
        );
    }

    /**
     * @param df Dataset of Row
     * @return Dataset of Row
     * @throws InvalidDatasetException
     */
    public static Dataset<Row> execGlobal(Dataset<Row> df) throws InvalidDatasetException {
        try {
            // Only max is cast; count is summed as it arrives.
            df = Utilities.convertColumn(df, "max", "double");
            Dataset<Row> groups = df.drop("max", "count");
            String[] groupingColumns = groups.columns();
            
            // Do the grouping by operation
            RelationalGroupedDataset groupedDataset = Utilities.groupByCols(df, groupingColumns);

            Dataset<Row> maximums = groupedDataset.agg(
            		functions.max("max").as("max"),
                    functions.sum("count").as("count")
            );
            return maximums;

        } catch (ColumnNotFoundException e) {
            String errorMessage = e.getMessage();
            if(!errorMessage.equals("")) {
                errorMessage = "Expected \"max\" column to be present in Dataset";
                throw new InvalidDatasetException(errorMessage, e);
            } else {
                // An empty message is not treated as a missing column; the cause is rethrown
                // unchecked.
                throw new RuntimeException(e.getCause());
            }
        }
    }
}
