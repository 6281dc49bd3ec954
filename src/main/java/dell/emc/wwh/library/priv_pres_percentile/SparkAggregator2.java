/*
 * Global step of the second iteration of the privacy-preserving percentile job, which decides
 * whether the job is finished. main runs execGlobal with iteration 2 over all previousResults and
 * reads the terminate flag from the first output row. When the flag is set, writeJobOutputs builds
 * one JSON summary and writes it to outputPath/DONE_. The summary holds the global percentile, the
 * global histogram from iteration 1, and each cluster's local percentile and histogram, with local
 * percentiles scaled back by returnPercentileToNormal. When the flag is not set, the global result
 * is written as CSV to outputPath and no summary is produced.
 */
package dell.emc.wwh.library.priv_pres_percentile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.exceptions.InvalidGlobalParameterException;
import dell.emc.datascience.statistics.descriptive.PrivacyPreservingPercentileExecutor;
import dell.emc.wwh.library.utils.ArgumentsParser;

import java.nio.file.Paths;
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

public class SparkAggregator2 {

    private final static Logger LOG = LoggerFactory.getLogger(SparkAggregator2.class);

    /**
     * Only ColumnNotFoundException is wrapped below; the other two checked library exceptions
     * propagate out of main.
     */
    public static void main(String[] args) throws InvalidDatasetException, InvalidGlobalParameterException {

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

        SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();

        LOG.info("dell.emc.wwh.spark.example.SparkAggregator2.main()");


        String inputPath = cmd.getOptionValue("previousResults");
        String outputPath = cmd.getOptionValue("outputPath");


        LOG.debug("input:" + inputPath + "\toutput:" + outputPath);
        LOG.info("input:" + inputPath + "\toutput:" + outputPath);
        // precision is used twice: execGlobal receives it, and writeJobOutputs divides local
        // percentiles by 10 to its power.
        int precision = Integer.parseInt(cmd.getOptionValue("precision"));

        Dataset<Row> data = spark.read().option("header", "true").csv(inputPath.split(","));
        data.show();

        try {
            Dataset<Row> output = PrivacyPreservingPercentileExecutor.execGlobal(data, 2, precision);
            output.show();

            // Only the first row's terminate value counts, compared case-insensitively as text, so
            // "true" and "TRUE" both end the job. On an empty output, first() throws
            // NoSuchElementException.
            boolean terminate = output.select("terminate").first().get(0).toString().equalsIgnoreCase("true");
            if (terminate) {
                // The loop-control columns are dropped so that the JSON rows in the summary carry
                // only result columns.
                output = output.drop("loopNumber", "terminate");
                writeJobOutputs(inputPath, outputPath, output, spark, true, precision);
            } else {
                // Without coalesce, this write can produce several part files under outputPath.
                output.write().option("header", "true").csv(outputPath);
            }
        } catch (ColumnNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A method which takes the results from local iterations and the global iteration (1/2) and makes
     * a JSON in a specified format
     *
     * @param isTerminated this flag helps to understand which output json to write
     *                     isTerminated = true if the job has finished else false
     */
    private static void writeJobOutputs(String inputPath, String outputPath,
                                        Dataset<Row> globalOutput, SparkSession spark, boolean isTerminated,
                                        int precision
    ) {
        // Maps "percentile" and "histogram" to lists of JSON strings, one per row. These become
        // the top-level keys of the summary.
        HashMap<String, List<String>> results = new HashMap<String, List<String>>();
        // get globals from step 1 and 2
        List<String> outputAsList = globalOutput.toJSON().collectAsList();
        results.put("percentile", outputAsList);
        // Generating path for getting value of histogram global operation from previous iteration
        String sampleInput = null;
        // sampleInput ends as the parent directory of the last path without "from_". If every path
        // contains "from_", it stays null and the indexOf below throws NullPointerException.
        String[] inputs = inputPath.split(",");
        for (String input : inputs) {
            if (!input.contains("from_")) {
                sampleInput = Paths.get(input).getParent().toString();
            }
        }
        int indexOfPath = sampleInput.indexOf("/intermediate/");
        // Example: sampleInput /w/intermediate/2/local/a becomes
        // /w/intermediate/1/global/histogram, which is where SparkAggregator1 writes its
        // histogram. A path lacking "/intermediate/" makes indexOf return -1, and substring then
        // throws.
        String histogramGlobalOutputPath = sampleInput.substring(0, indexOfPath) + "/intermediate/1/global/histogram";
        Dataset<Row> histogramGlobalOut = spark.read().option("header", "true").csv(histogramGlobalOutputPath);
        List<String> histogramOutputAsList = histogramGlobalOut.toJSON().collectAsList();
        results.put("histogram",histogramOutputAsList);
        // Records clusters already read, so each cluster contributes one entry even when several
        // input paths belong to it.
        HashSet<String> clustersSet = new HashSet<String>();
        HashMap<String, HashMap<String, List<String>>> localOutput = new HashMap<String,  HashMap<String, List<String>>>();

        String[] inputFiles = inputPath.split(",");
        for (String file : inputFiles) {
            String clusterName = "";
            boolean newCluster = false;
            // get outputs from local jobs from step 1
            if (file.contains("/from_")) {
                // indexFrom points at the 'f' of "from_", and adding 4 lands on the underscore. So
                // /w/intermediate/2/from_siteA/part.csv gives "_siteA/part.csv", which split trims
                // to "_siteA".
                int indexFrom = file.indexOf("/from_") + 1;
                clusterName = file.substring(indexFrom + 4);
                clusterName = clusterName.split("/")[0];
                LOG.info("cluster name: " + clusterName);
                if (!clustersSet.contains(clusterName)) {
                    // Every single-digit path segment is rewritten to 1, aiming at the iteration-1
                    // output. Example: /w/intermediate/2/from_siteA/part.csv becomes
                    // /w/intermediate/1/from_siteA/percentile.
                    file = Paths.get(file).getParent().toString().replaceAll("/\\d/", "/1/") + "/percentile";
                    LOG.info("file is: " + file);
                    newCluster = true;
                    clustersSet.add(clusterName);
                }
            } else if (!clustersSet.contains("self")) {
                int indexOfFilePath = file.indexOf("/intermediate/");
                file = file.substring(0, indexOfFilePath) + "/intermediate/1/local/*/percentile";
                clusterName = "self";
                newCluster = true;
                clustersSet.add("self");
            }
            if (newCluster) {
                HashMap<String, List<String>> localMap = new HashMap<String, List<String>>();
                LOG.info("Reading file new cluster: " + file);
                Dataset<Row> localDataPerc = spark.read().option("header", "true").csv(file);
                try {
                    // If the column is missing, the error is logged and the unscaled data is kept,
                    // so the summary still gets written.
                    localDataPerc = returnPercentileToNormal(precision,localDataPerc,"percentile");
                } catch (ColumnNotFoundException e) {
                    LOG.error("Column not found while returning percentile to normal precision");
                    e.printStackTrace();
                }
                List<String> dataListPerc = localDataPerc.toJSON().collectAsList();
                localMap.put("percentile", dataListPerc);
                file = file.replaceFirst("/percentile$", "/histogram");
                LOG.info("Reading file: " + file);
                Dataset<Row> localDataHistogram = spark.read().option("header", "true").csv(file);
                List<String> dataListHistogram = localDataHistogram.toJSON().collectAsList();
                localMap.put("histogram", dataListHistogram);
                localOutput.put(clusterName, localMap);


            }
        }
        // HashMap.toString gives {percentile=[...], histogram=[...]}, and swapping "=" for ":"
        // turns it into JSON-like text. Gson's lenient parsing then accepts the unquoted keys.
        JsonElement jelement = new JsonParser().parse(results.toString().replaceAll("=", ":"));
        JsonObject jobject = jelement.getAsJsonObject();
        jobject.add("localOutputs", new JsonParser().parse(localOutput.toString().replaceAll("=", ":")));
        jobject.addProperty("OperationName", "privacy-preserving-percentile");
        LOG.info("current output path {}", outputPath);
        LOG.info("Final ouput: \n" + jobject.toString());
        List<String> jsonData = Arrays.asList(jobject.toString());
        // The single summary string is turned into an RDD and read back as JSON, so that Spark's
        // writer can store it. The JavaSparkContext wraps the session's existing SparkContext.
        JavaRDD<String> dataRDD = new JavaSparkContext(spark.sparkContext()).parallelize(jsonData);
        Dataset<Row> dataToWrite = spark.read().json(dataRDD);
        // main calls this method only when the terminate flag is set, and it always passes true.
        if (isTerminated) {
            //terminated
            dataToWrite.coalesce(1).write().json(outputPath + "/DONE_");
        }
    }

    /**
     * Divides the percentile by 10 to the power of the given precision after the privacy percentile is performed
     * @param precision precision value whose power of 10 the percentile is divided by
     * @param data dataset on which percentile operation is performed
     * @param columnToPercentile column on which percentile operation is performed
     * @return dataset with percentile value in required format
     * @throws ColumnNotFoundException
     */
    private static Dataset<Row> returnPercentileToNormal(int precision, Dataset<Row> data, String columnToPercentile)
            throws ColumnNotFoundException {
        // With precision 2 the factor is 100, so a stored percentile of 1234 becomes 12.34. The
        // CSV column is read as a string and cast for the division, so the result is a double.
        double precisionFactor = Math.pow(10.0, precision);
        Column columnTimesPrecision = data.col(columnToPercentile).divide(precisionFactor);
        Dataset<Row> newApproxDataset = data.withColumn(columnToPercentile, columnTimesPrecision);
        return newApproxDataset;

    }

    /**
     * Method to set up arguments to perform operation
     *
     * @return Map with argument
     */
    public static Map<String, Map<String, String>> setupArguments() {

        // Declares the same four options as SparkAggregator1, all typed String.
        Map<String, Map<String, String>> percentileArguments = new HashMap<String, Map<String, String>>();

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
