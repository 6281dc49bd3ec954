/*
 * Sums a column per group in two phases. Each holder's execLocal returns grouped partial sums.
 * execGlobal then regroups the combined partials by every column other than sum and adds them
 * together. Missing columns are reported as ColumnNotFoundException locally and as
 * InvalidDatasetException globally.
 */
package dell.emc.datascience.statistics.descriptive;

import static org.apache.spark.sql.functions.sum;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.RelationalGroupedDataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.MetadataBuilder;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class SumExecutor {

    public static Dataset<Row> execLocal(Dataset<Row> data, String columnToSum, String[] columnsToGroupBy, int minRecords) throws ColumnNotFoundException {
    	// A holder with fewer than minRecords rows returns an empty dataset with only a double sum
    	// column, and no grouping columns. A minRecords of -1 disables this check.
    	if (data.count() < minRecords && minRecords != -1) {
		SparkSession session = SparkSession.builder().master("local[4]").appName("Test").getOrCreate();
		List<Row> rows = new ArrayList<>();
		StructField[] resultFields = {
			new StructField("sum",DataTypes.DoubleType,true,new MetadataBuilder().build())
		};
		StructType resultSchema = new StructType(resultFields);
		Dataset<Row> emptyDataset=  session.createDataFrame(rows, resultSchema);
		return emptyDataset;
		}
        try {
            // Converting to double before summing makes both phases add doubles, whatever type the
            // source column has.
            data = Utilities.convertColumn(data, columnToSum, "double");
        } catch (ColumnNotFoundException e) {
            String errorMessage = e.getMessage();
            if (!errorMessage.equals("")) {
                errorMessage = "Cannot find column to compute sum: (" + errorMessage + ")";
                throw new ColumnNotFoundException(errorMessage, e);
            } else {
                throw new RuntimeException(e.getCause());
            }
        }

        RelationalGroupedDataset groupedDataset = Utilities.groupByCols(data, columnsToGroupBy);

        Dataset<Row> res = groupedDataset.agg(sum(columnToSum).as("sum"));
        return res;
    }

    public static Dataset<Row> execGlobal(Dataset<Row> data) throws InvalidDatasetException {
        try {
            data = Utilities.convertColumn(data, "sum", "double");

            // The grouping columns are whatever remains once sum is dropped, so the local grouping
            // carries over without being passed in again.
            Dataset<Row> groups = data.drop("sum");
            String[] groupingColumns = groups.columns();

            RelationalGroupedDataset groupedDataset = Utilities.groupByCols(data, groupingColumns);

            return groupedDataset
                    .agg(sum("sum").as("sum"));
        } catch (ColumnNotFoundException e) {
            String errorMessage = e.getMessage();

            // Any non-empty lookup failure here is reported as a missing sum column, whatever the
            // original message said.
            if (!errorMessage.equals("")) {
                errorMessage = "Expected \"sum\" column to be present in Dataset";
                throw new InvalidDatasetException(errorMessage, e);
            } else {
                throw new RuntimeException(e.getCause());
            }
        }
    }

}
