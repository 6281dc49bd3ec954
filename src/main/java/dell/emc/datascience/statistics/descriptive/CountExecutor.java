package dell.emc.datascience.statistics.descriptive;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.utilities.Utilities;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.RelationalGroupedDataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
 * This class is used specifically for creating Executor methods for Count module
 */
public class CountExecutor {
    /**
     * This function counts the number of occurrences of each group in
     * the Dataset.
     *
     * @param df             DataFrame
     * @param columnsToCount String[] this will be used as the grouping key.
     * @return DataFrame
     * @throws ColumnNotFoundException
     */
    public static Dataset<Row> execLocal(Dataset<Row> df, String[] columnsToCount)
            throws ColumnNotFoundException {

        RelationalGroupedDataset groupedDataset = Utilities.groupByCols(df, columnsToCount);
        // One row per distinct combination of columnsToCount with its row count, smallest count
        // first.
        return groupedDataset.count().sort("count");
    }

    /**
     * This function counts the number of occurrences of each group in
     * the Dataset.
     *
     * @param df DataFrame
     * @return DataFrame
     * @throws InvalidDatasetException
     */
    public static Dataset<Row> execGlobal(Dataset<Row> df)
            throws InvalidDatasetException {

        try {
            // Casting lets partial counts add; every other column is a grouping key, so counts of
            // the same group from different parts sum to its total.
            df = Utilities.convertColumn(df, "count", "long");
            Dataset<Row> groups = df.drop("count");
            String[] groupingColumns = groups.columns();
            RelationalGroupedDataset groupedDataset = Utilities.groupByCols(df, groupingColumns);

            // Sorting keeps the global output in the same ascending order as the local one.
            return groupedDataset.agg(functions.sum("count").as("count")).sort("count");
        } catch (ColumnNotFoundException e) {
            throw new InvalidDatasetException("The coulmn \"count\" should be present in the dataset", e);
        }

    }
}
