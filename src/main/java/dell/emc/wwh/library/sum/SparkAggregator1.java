/*
 * Runs the global step of a distributed sum. It reads the CSV results of earlier local runs and
 * computes a global sum over them with SumExecutor. For each source cluster it also gathers that
 * cluster's local sum files. It builds one JSON object with the global rows under sum, the
 * per-cluster rows under localOutputs, and an OperationName. That object is written as JSON to the
 * output path. Arguments are named options built by setupArguments and ArgumentsParser.
 */
package dell.emc.wwh.library.sum;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.statistics.descriptive.SumExecutor;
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
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkAggregator1 {

    private static final Logger LOG = LoggerFactory.getLogger(SparkAggregator1.class);

    /**
     * Main function for the spark job
     * 
     * @param args
     * @throws InvalidDatasetException
     */
    public static void main(String[] args) throws InvalidDatasetException {

        // Each key from setupArguments becomes an option that takes a value, such as
        // -previousResults path.
        Map<String, Map<String, String>> sumArgs = setupArguments();
        ArgumentsParser argumentsParser = new ArgumentsParser();
        Options sumOptions = argumentsParser.createOptions(sumArgs);

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse(sumOptions, args);
        } catch (ParseException e) {            
            // A malformed or unknown option is rethrown unchecked with the parser's message, so
            // the job stops before any Spark session starts.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        
        SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();


        String inputFile = cmd.getOptionValue("previousResults");
        String outputFile = cmd.getOptionValue("outputPath");

        LOG.debug("input:" + inputFile + "\toutput:" + outputFile);
        LOG.info("input:" + inputFile + "\toutput:" + outputFile);

        // previousResults may list several paths separated by commas. All of them are read as one
        // dataset whose first line is the header.
        String[] inputLocals = inputFile.split(",");
        Dataset<Row> data = spark.read().option("header", "true").csv(inputLocals);
        
        
        System.out.println("Arguments passed to Global Cluster: " + Arrays.toString(args));
        LOG.info("dataset columns: {}", (Object) data.columns());

        Dataset<Row> output = SumExecutor.execGlobal(data);
        output.show();
        // Each result row becomes one JSON string, and these strings are placed under the key sum.
        List<String> operationResult = output.toJSON().collectAsList();

        HashMap<String, List<String>> results = new HashMap<>();
        results.put("sum", operationResult);

        // clustersSet makes sure each cluster's local sums are read at most once, even when
        // several input paths point into the same cluster.
        HashSet<String> clustersSet = new HashSet<>();
        HashMap<String, HashMap<String, List<String>>> localOutput = new HashMap<>();
        for (String file : inputLocals) {
            String clusterName = "";
            boolean newCluster = false;
            // For the path /w/intermediate/1/from_east/part, indexFrom lands on the f of from, so
            // the +4 keeps _east/part. The split then leaves _east, with its leading underscore.
            // That underscore is why the rebuilt path uses from with no underscore after it.
            if (file.contains("/from_")) {
                int indexFrom = file.indexOf("/from_") + 1;
                clusterName = file.substring(indexFrom + 4);
                clusterName = clusterName.split("/")[0];

                if (!clustersSet.contains(clusterName)) {
                    //TODO Validate handling intermediate and aggregator/1 jobs
                    int indexOfFilePath = file.indexOf("/intermediate/");
                    file = file.substring(0, indexOfFilePath) + "/intermediate/1/from" + clusterName + "/__self__/local/*/sum";
                    newCluster = true;
                    clustersSet.add(clusterName);
                }

            } else {
                if (!clustersSet.contains("self")) {
                    //TODO Validate handling intermediate and aggregator/1 jobs
                    int indexOfFilePath = file.indexOf("/intermediate/");
                    file = file.substring(0, indexOfFilePath)+"/intermediate/1/local/*/sum";
                    clusterName = "self";
                    newCluster = true;
                    clustersSet.add("self");
                }
            }

            if (newCluster) {
                HashMap<String, List<String>> localMap = new HashMap<>();
                LOG.info("Reading file: " + file);
                Dataset<Row> localDataSum = spark.read().option("header", "true").csv(file);
                List<String> dataListSum = localDataSum.toJSON().collectAsList();

                localMap.put("sum", dataListSum);

                localOutput.put(clusterName, localMap);
            }
        }

        // HashMap.toString gives {sum=[{...}, {...}]}. Replacing = with : makes text that Gson's
        // lenient parser reads as an object keyed by sum.
        JsonElement jelement = new JsonParser().parse(results.toString().replaceAll("=", ":"));
        JsonObject jobject = jelement.getAsJsonObject();
        // This adds a nested object in the same way, keyed by cluster name, for example
        // {_east:{sum:[...]}, self:{sum:[...]}}.
        jobject.add("localOutputs", new JsonParser().parse(localOutput.toString().replaceAll("=", ":")));
        jobject.addProperty("OperationName", "sum");

        LOG.info("Final ouput: \n" + jobject.toString());

        List<String> jsonData = Arrays.asList(jobject.toString());


        // The combined object is turned into a one-element RDD and read back as JSON, which gives
        // a one-row dataset that can be written with Spark's JSON writer.
        JavaRDD<String> dataRDD = new JavaSparkContext(spark.sparkContext()).parallelize(jsonData);
        Dataset<Row> dataToWrite = spark.read().json(dataRDD);
        dataToWrite.write().json(outputFile);
    }

    /**
     * Defines the three required named options. Their types are stored as the text String.
     */
    public static Map<String, Map<String, String>> setupArguments() {
        Map<String, Map<String, String>> sumArguments = new HashMap<>();

        sumArguments.put("previousResults", new HashMap<String, String>() {
            {
                put("description", "the previous results file path");
                put("type", "String");
            }
        });

        sumArguments.put("outputPath", new HashMap<String, String>() {
            {
                put("description", "the output file path");
                put("type", "String");
            }
        });

        sumArguments.put("jobName", new HashMap<String, String>() {
            {
                put("description", "the job name");
                put("type", "String");
            }
        });

        return sumArguments;
    }
}
