/*
 * Computes a standard deviation in the same local/global split by delegating each phase to
 * VarianceExecutor, and it takes the square root of the global variance once past the first
 * iteration.
 */
package dell.emc.datascience.statistics.descriptive;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.sqrt;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.exceptions.InvalidGlobalParameterException;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class StandardDeviationExecutor {

    public static Dataset<Row> execLocal(Dataset<Row> data, String columnToStdDeviation, int iterations, Dataset<Row> globalAverage, int minRecords) throws ColumnNotFoundException, InvalidGlobalParameterException {
    	// Since a row count is never negative, a minRecords of 0 or -1 always passes. Holders
    	// below the threshold return an empty DataFrame with no columns.
    	if(data.count() >= minRecords) {
	    Dataset<Row> resultVariance = VarianceExecutor.execLocal(data, columnToStdDeviation, iterations, globalAverage,minRecords);
	    return resultVariance;
	}else {
		SparkSession sparkSession = SparkSession.builder().master("local[4]").appName("DatasetCreation").getOrCreate();
		return sparkSession.emptyDataFrame();
            }
    }

    public static Dataset<Row> execGlobal(Dataset<Row> data, int iterations) throws InvalidDatasetException, InvalidGlobalParameterException {
        // Iteration 1 returns the variance step's result unchanged. Later iterations add
        // standard_deviation as sqrt(variance).
        if(iterations == 1) {
           return VarianceExecutor.execGlobal(data,iterations);
        } else {
			return VarianceExecutor.execGlobal(data,iterations).withColumn("standard_deviation", sqrt(col("variance")));
        }
    }

}
