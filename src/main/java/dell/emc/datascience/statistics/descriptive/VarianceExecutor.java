package dell.emc.datascience.statistics.descriptive;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.exceptions.InvalidGlobalParameterException;
import dell.emc.datascience.utilities.Utilities;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
 * Variance over decentralized data takes two passes. With iterations == 1 both steps delegate to
 * AverageExecutor to get the global average and count. On any later iteration, execLocal sums
 * squared deviations from that average, and execGlobal adds those sums and divides by the count.
 */
public class VarianceExecutor {

    /**
     * Method to execute local job for variance operation in decentralized data scenario.
     * Averages need to be computed before variance in a multi-iteration decentralized setting
     *
     * @param data              Dataset (Spark) on which variance must be computed
     * @param columnToVariance  column on which variance must be computed
     * @param iterations        number of iterations
     * @param globalAverage     Dataset (Spark) containing global average. Average must have been previously computed on the implied dataset
     * @param minRecords        minimum number of records required to accept result
     * @return Dataset (Spark), containing local contribution to the overall variance
     * @throws ColumnNotFoundException       if columnToVariance is not present in data
     * @throws InvalidGlobalParameterException if globalAverage is missing or does not contain the expected column "average"
     */
    public static Dataset<Row> execLocal(Dataset<Row> data, String columnToVariance, int iterations, Dataset<Row> globalAverage, int minRecords)
            throws ColumnNotFoundException, InvalidGlobalParameterException {

        // Only the value 1 selects the average pass, with an empty group list so the whole dataset
        // forms one group. Any other value, including 0, runs the variance pass.
        if(iterations == 1){
            String[] groupBy = new String[0];
            return AverageExecutor.execLocal(data, columnToVariance, groupBy, minRecords);
        }

        // cast columnToVariance as double
        try{
            data = Utilities.convertColumn(data, columnToVariance, "double");
        }catch(ColumnNotFoundException e){
            String errorMessage = e.getMessage();
            // The message lists the missing column names in quotes, separated by commas.
            if(!errorMessage.equals("")){
                errorMessage = "Cannot find column to compute variance: (" + errorMessage + ")";
                throw new ColumnNotFoundException(errorMessage, e);
            }else{
                throw new RuntimeException(e.getCause());
            }
        }

        // cast columns in globalAverage dataset
        try{
            if(globalAverage != null){
                globalAverage = Utilities.convertColumn(globalAverage, "average", "double");
                // count is cast too because it is read below with getLong, which needs a long
                // column.
                globalAverage = Utilities.convertColumn(globalAverage, "count", "Long");
            }else{
                String errorMessage = "Expected global average dataset from the previous iteration";
                throw new InvalidGlobalParameterException(errorMessage);
            }
        }catch(ColumnNotFoundException e){
            String errorMessage = e.getMessage();
            if(!errorMessage.equals("")){
                errorMessage = "Expected \"average\" column to be present in globalAverage Dataset";
                throw new InvalidGlobalParameterException(errorMessage, e);
            }else{
                throw new RuntimeException(e.getCause());
            }
        }

        // sum the squared differences from the global average
        Row firstRow = globalAverage.first();
        // Only the first row of globalAverage is used, so it must hold the single overall average.
        // Example: local values 1 and 3 with global average 2 give sum_of_squared_diff = 1 + 1 =
        // 2.
        Dataset<Row> output = data.agg(
                functions.sum(
                        functions.pow(
                                functions.col(columnToVariance).minus(functions.lit(firstRow.<Double>getAs("average"))),
                                2.0)
                ).as("sum_of_squared_diff")
        );

        // copy count and average from global average dataset to output
        output = output
                .withColumn(
                        "count",
                        functions.lit(globalAverage.select("count").limit(1).collectAsList().get(0).getLong(0)))
                .withColumn(
                        "average",
                        functions.lit(globalAverage.select("average").limit(1).collectAsList().get(0).getDouble(0)));

        // One row holding the local sum plus the global count and average, so execGlobal needs no
        // other input.
        return output;
    }

    /**
     * Method to execute global job for variance operation in the decentralized data scenario.
     * Averages need to be computed before variance in a multi-iteration decentralized setting
     *
     * @param data     data output from local variance step; expected to contain column "sum_of_squared_diff"
     * @param iterations  number of iterations
     * @return  Dataset (Spark), containing global variance
     * @throws InvalidDatasetException   if data does not contain expected column "sum_of_squared_diff"
     * @throws InvalidGlobalParameterException   if data does not contain expected column "count"
     */
    public static Dataset<Row> execGlobal(Dataset<Row> data, int iterations)
            throws InvalidDatasetException, InvalidGlobalParameterException{

        // On iteration 1 the input rows are local averages, so they are combined as averages.
        if(iterations == 1){
            return AverageExecutor.execGlobal(data);
        }

        //cast "sum_of_squared_diff"
        try{
            data = Utilities.convertColumn(data, "sum_of_squared_diff", "double");
        }catch(ColumnNotFoundException e){
            String errorMessage = e.getMessage();
            if(!errorMessage.equals("")){
                errorMessage = "Expected \"sum_of_squared_diff\" column to be present in the input dataset";
                throw new InvalidDatasetException(errorMessage, e);
            }else{
                throw new RuntimeException(e.getCause());
            }
        }

        // cast "count"
        try{
            // Cast to long before first() so that getAs returns a Long.
            data = Utilities.convertColumn(data, "count", "long");

            // count comes from the first row only. Every local row carries the same global count
            // copied in execLocal, so adding them up would overcount. Example: local sums 2 and 4
            // with count 10 give variance 6 / 10 = 0.6. Dividing by n rather than n - 1 makes this
            // the population variance.
            Row firstRow = data.first();

            return data.agg(
                    functions.sum(functions.col("sum_of_squared_diff")).as("sum_of_squared_diff")
            ).withColumn(
                    "variance",
                    functions.col("sum_of_squared_diff").$div(functions.lit(firstRow.<Long>getAs("count")))
            ).withColumn(
                    "count",
                    functions.lit(firstRow.<Long>getAs("count"))
            );
        }catch(ColumnNotFoundException e){
            String errorMessage = e.getMessage();
            if(!errorMessage.equals("")){
                errorMessage = "Expected \"count\" column to be present in globalAverage dataset";
                throw new InvalidGlobalParameterException(errorMessage, e);
            }else{
                throw new RuntimeException(e.getCause());
            }
        }
    }
}
