package dell.emc.wwh.library.percentile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.statistics.descriptive.PercentileExecutor;
import dell.emc.wwh.library.utils.ArgumentsParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ScalarAggregation (percentile) Job's GlobalPhase (Aggregator) program.
 */
public class SparkAggregator4 {

    private static final Logger LOG = LoggerFactory.getLogger(SparkAggregator4.class);

    /**
     * Global phase for iteration 4. It computes the final global percentile and writes one JSON
     * document combining global and per-cluster local results.
     */
    public static void main(String[] args) {
        /*
        --inputPath -> the input file path
        --previousResults -> percentile files from the local phases
        --outputPath -> save output to
        --precision -> the precision value
        --jobName -> cluster job name
        */
        // Parse arguments passed in
        Map<String, Map<String, String>> percentileArgs = setupArguments();
        ArgumentsParser argumentsParser = new ArgumentsParser();
        Options percentileOptions = argumentsParser.createOptions(percentileArgs);
        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse(percentileOptions, args);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        // Build spark session
        SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();
        LOG.info("dell.emc.wwh.spark.example.SparkAggregator4.main()");

        String inputPath       = cmd.getOptionValue("previousResults");
        String outputPath      = cmd.getOptionValue("outputPath");

        LOG.debug("input:"+inputPath+"\toutput:"+outputPath);
        LOG.info("input:"+inputPath+"\toutput:"+outputPath);

        int precision = Integer.parseInt(cmd.getOptionValue("precision"));

        // This goes to stdout in addition to the log.
        System.out.println("Precision: " + precision);
        System.out.println("Arguments passed to Global Cluster: " + Arrays.toString(args));

        // Read in partial file at location
        Dataset<Row> data = spark.read().option("header", "true").csv(inputPath.split(","));
        data.show();

        // Perform global functions
        try {
            // Execute global percentile iteration 4
            Dataset<Row> output = PercentileExecutor.execGlobal(data, 4, precision);
            output.show();

            // Write file in JSON
            writeJobOutputs(inputPath, outputPath, output, spark, precision);

        } catch (InvalidDatasetException e) {
            throw new RuntimeException(e);
        } catch (ColumnNotFoundException e) {
            throw new RuntimeException(e);
        }



    }

    /**
     * Creates a JSON map with the global percentile and histogram output and the local outputs of each
     * source cluster, and writes it to the output path. Local outputs of this cluster are keyed "self".
     * @param inputPath Files being read in
     * @param outputPath Path to write the combined output to
     * @param globalOutput a dataset of the global output
     * @param spark spark session
     * @param precision integer of the precision supplied to job
     */
    private static void writeJobOutputs(String inputPath, String outputPath, Dataset<Row> globalOutput, SparkSession spark, int precision) {

        HashMap<String, List<String>> results = new HashMap<>();
        // Section for global outputs
        // Percentile Values
        List<String> outputAsList = globalOutput.toJSON().collectAsList();
        results.put("percentile", outputAsList);
        // Histogram Values
        String sampleInput = inputPath.split(",")[0];
        int indexOfPath = sampleInput.indexOf("/intermediate/");
        String histogramGlobalOutputPath = sampleInput.substring(0, indexOfPath)+
                "/intermediate/1/global/histogram";
        // Sorting by "min" puts the bins in ascending order.
        Dataset<Row> histogramGlobalOut = spark.read().option("header", "true").csv(histogramGlobalOutputPath).sort("min");
        List<String> histogramOutputAsList = histogramGlobalOut.toJSON().collectAsList();
        results.put("histogram", histogramOutputAsList);

        // Collect the local outputs once per source cluster
        HashSet<String> clustersSet = new HashSet<>();
        HashMap<String, HashMap<String, List<String>>> localOutput = new HashMap<>();

        String[] inputFiles = inputPath.split(",");
        for (String file: inputFiles) {
            String clusterName = "";
            boolean newCluster = false;

            // Output coming from another cluster
            if (file.contains("/from_")) {
                // Get cluster name
                int indexFrom = file.indexOf("/from_") + 1;
                clusterName = file.substring(indexFrom+4);
                clusterName = clusterName.split("/")[0];
                clusterName = clusterName.replaceFirst("_", "");
                // Check if current cluster has been recorded
                if(!clustersSet.contains(clusterName)) {
                    // Pull out path and reset file
                    int indexOfFilePath = file.indexOf("/intermediate/");
                    // The path is rebuilt to point at that cluster's iteration 1 local percentile
                    // output, using a glob over its subfolders.
                    file = file.substring(0, indexOfFilePath) + "/intermediate/1/from_" + clusterName +
                            "/__self__/local/*/percentile";
                    newCluster = true;
                    clustersSet.add(clusterName);
                }
            } else if(!clustersSet.contains("self")) {
                // Output of this cluster's local phase
                int indexOfFilePath = file.indexOf("/intermediate/");
                file = file.substring(0, indexOfFilePath) + "/intermediate/1/local/*/percentile";
                clusterName = "self";
                newCluster = true;
                clustersSet.add("self");
            }

            if( newCluster ) {
                HashMap<String, List<String>> localMap = new HashMap<>();

                // Get local information
                LOG.info("Reading file: "+file);
                Dataset<Row> localDataPerc = spark.read().option("header", "true").csv(file);

                // Needs scaling
                try {
                    // If the column is missing, the error is logged and the unscaled values are
                    // reported instead.
                    localDataPerc = returnPercentileToNormal(precision, localDataPerc, "percentile");
                } catch (ColumnNotFoundException e) {
                    LOG.error("Column not found while returning percentile to normal precision");
                    e.printStackTrace();
                }

                List<String> dataListPerc = localDataPerc.toJSON().collectAsList();
                localMap.put("percentile", dataListPerc);

                // Get matching histogram
                file = file.replaceFirst("/percentile$", "/histogram");
                LOG.info("Reading file: "+file);
                Dataset<Row> localDataHistogram = spark.read().option("header", "true").csv(file).sort("min");
                List<String> dataListHistogram = localDataHistogram.toJSON().collectAsList();
                localMap.put("histogram", dataListHistogram);

                // Assign cluster name as key
                localOutput.put(clusterName,localMap);
            }
        }
        // convert results to JSON and append local attribute in JSON,
        JsonElement jelement = new JsonParser().parse(results.toString().replaceAll("=",":"));
        JsonObject jobject = jelement.getAsJsonObject();
        jobject.add("localOutputs", new JsonParser().parse(localOutput.toString().replaceAll("=",":")));
        jobject.addProperty("OperationName", "percentile");
        LOG.info("Final ouput: \n" + jobject.toString());

        // write to output path

        List<String> jsonData = Arrays.asList(jobject.toString());
        // The single JSON string becomes a one-element RDD. Spark then infers the schema when
        // reading it back as a dataset.
        JavaRDD<String> dataRDD = new JavaSparkContext(spark.sparkContext()).parallelize(jsonData);
        Dataset<Row> dataToWrite = spark.read().json(dataRDD);

        // Now write the file
        dataToWrite.coalesce(1).write().json(outputPath);

    }

    /**
     * Divides a column by 10 to the power of precision to undo the precision scaling.
     * @param precision number of decimal places the values were scaled by
     * @param data dataset holding the column
     * @param columnToPercentile name of the column to rescale
     * @return the dataset with the rescaled column
     */
    private static Dataset<Row> returnPercentileToNormal(int precision, Dataset<Row> data, String columnToPercentile) throws ColumnNotFoundException {
        // Go over each percentile value and divide by precision
        // Create an approx dataset for computations
        double precisionFactor = Math.pow(10, precision);
        Column columnTimesPrecision = data.col(columnToPercentile).divide(precisionFactor);
        Dataset<Row> newApproxDataset = data.withColumn(columnToPercentile, columnTimesPrecision);

        return newApproxDataset;
    }

    /**
     * Same option set as the other phases. All values are declared as String.
     */
    public static Map<String, Map<String, String>> setupArguments() {
        Map<String, Map<String, String>> percentileArguments = new HashMap<>();

        // Should specify Strings here for which value (inputPath) that you want to pull from the command-line args.
        percentileArguments.put("inputPath", new HashMap<String, String>() {{
            put("description", "the input file path");
            put("type", "String");
        }});
        percentileArguments.put("previousResults", new HashMap<String, String>() {{
            put("description", "the previous results file path");
            put("type", "String");
        }});
        percentileArguments.put("outputPath", new HashMap<String, String>() {{
            put("description", "the output file path");
            put("type", "String");
        }});
        percentileArguments.put("jobName", new HashMap<String, String>() {{
            put("description", "the job name");
            put("type", "String");
        }});
        percentileArguments.put("precision", new HashMap<String, String>() {{
            put("description", "the precision value");
            put("type", "String");
        }});



        return percentileArguments;
    }
}
