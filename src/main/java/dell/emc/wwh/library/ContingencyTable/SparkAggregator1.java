/*
 * Merges per-cluster contingency-table results into one JSON document. main reads the
 * comma-separated CSV paths given as previousResults and combines them with
 * ContingencyTableExecutor.execGlobal. It then rereads each cluster's iteration-1 local output
 * once, keyed by a cluster name cut from the path. The global rows go under "contingency-table",
 * the per-cluster rows under "localOutputs", and an "OperationName" property is added. The
 * document is written as JSON to outputPath. setupArguments supplies the option table that main
 * must parse first.
 */
package dell.emc.wwh.library.ContingencyTable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.statistics.descriptive.ContingencyTableExecutor;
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

/**
 * Global aggregation of the contingency tables computed by the local jobs.
 *
 */
public class SparkAggregator1 {

    private static final Logger LOG = LoggerFactory.getLogger(SparkAggregator1.class);

    public static void main(String[] args) throws InvalidDatasetException, ColumnNotFoundException {

        // get arguments
        Map<String, Map<String, String>> contingencyArgs = setupArguments();
        ArgumentsParser argumentsParser = new ArgumentsParser();
        Options contingencyOptions = argumentsParser.createOptions(contingencyArgs);
        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            // Parsing uses the option definitions built by setupArguments, and a parse failure
            // surfaces as IllegalArgumentException carrying the parser's message.
            cmd = parser.parse(contingencyOptions, args);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        // Create a Spark Session
        SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();

        // Locate the input data
        String inputFile = cmd.getOptionValue("previousResults");

        String outputFile = cmd.getOptionValue("outputPath");
        LOG.info("dell.emc.wwh.spark.example.SparkAggregator1.main()");
        LOG.debug("input:" + inputFile + "\toutput:" + outputFile);
        LOG.info("input:" + inputFile + "\toutput:" + outputFile);
        // previousResults is a comma-separated list, and all listed paths are read together as one
        // dataset whose column names come from the header row.
        String inputLocals[] = inputFile.split(",");

        Dataset<Row> data = spark.read().option("header", "true").csv(inputLocals);

        data.show();

        // Parameters to aggregate the output
        Dataset<Row> output = ContingencyTableExecutor.execGlobal(data, "status", "tment");

        output.show();


        // Each output row becomes one JSON object string, and all of them are collected onto the
        // driver.
        List<String>  operationResult = output.toJSON().collectAsList();

        HashMap<String, List<String>> results = new HashMap<String, List<String>>();
        results.put("contingency-table", operationResult);

        // HashSet for managing the clusters
        HashSet<String> clustersSet = new HashSet<String>();

        // Collection of the localOutputs
        HashMap<String, HashMap<String, List<String>>> localOutput = new HashMap<String, HashMap<String, List<String>>>();

        // In order to read the input files
        for (String file : inputLocals) {

            String clusterName = "";

            boolean newCluster = false;

            // Read each cluster only once, taking its name from the file path
            if (file.contains("/from_")) {
                LOG.debug("File name is: {}",file);
                int indexFrom = file.indexOf("/from_") + 1;

                clusterName = file.substring(indexFrom + 4);
                clusterName = clusterName.split("/")[0];

                if (!clustersSet.contains(clusterName)) {
                    // The path is expected to contain "/intermediate/"; if it does not, indexOf
                    // returns -1 and substring throws StringIndexOutOfBoundsException.
                    int indexOfFilePath = file.indexOf("/intermediate/");

                    // Read all local output files of this cluster
                    file = file.substring(0, indexOfFilePath) + "/intermediate/1/from" + clusterName + "/__self__/local/*";

                    newCluster = true;

                    clustersSet.add(clusterName);

                }
            } else {

                // This case happens for the localJob output only
                if (!clustersSet.contains("self")) {

                    // Every path without "/from_" is grouped under the name "self", so only the
                    // first such path triggers a read.
                    int indexOfFilePath = file.indexOf("/intermediate/");

                    // Read all local output files of this cluster
                    file = file.substring(0, indexOfFilePath) + "/intermediate/1/local/*";

                    clusterName = "self";

                    newCluster = true;

                    clustersSet.add(clusterName);

                }
            }

            // Only the first path seen for a cluster reaches this read, and the glob loads every
            // file in that cluster's iteration-1 local folder.
            if (newCluster) {

                HashMap<String, List<String>> localMap = new HashMap<String, List<String>>();

                LOG.info("Reading file: "+file);
                Dataset<Row> localDataContingencyTable    = spark.read().option("header", "true").csv(file);

                List<String> dataListContingencyTable  = localDataContingencyTable.toJSON().collectAsList();

                localMap.put("contingency-table", dataListContingencyTable);
                localOutput.put(clusterName, localMap);
            }
        }

        // HashMap.toString renders {contingency-table=[...]} and the rows are already JSON text,
        // so replacing "=" with ":" gives text the Gson parser accepts, with the unquoted key read
        // as a name.
        JsonElement jelement = new JsonParser().parse(results.toString().replaceAll("=", ":"));
        JsonObject jobject = jelement.getAsJsonObject();

        // Including the local outputs
        jobject.add("localOutputs", new JsonParser().parse(localOutput.toString().replaceAll("=", ":")));

        // Set the name of the aggregated object
        jobject.addProperty("OperationName", "contingency-table");

        LOG.info("Final ouput: \n" + jobject.toString());

        List<String> jsonData = Arrays.asList(jobject.toString());

        // The single JSON string becomes a one-element RDD so Spark's JSON reader can infer a
        // schema and the DataFrame writer can place the document at outputFile.
        JavaRDD<String> dataRDD = new JavaSparkContext(spark.sparkContext()).parallelize(jsonData);

        Dataset<Row> dataToWrite = spark.read().json(dataRDD);

        dataToWrite.write().json(outputFile);
    }

    /**
     * Returns the command line options that are supported by the example
     *
     */
    public static Map<String, Map<String, String>> setupArguments() {
        // Each entry maps an option name to its description and type, the shape passed to
        // ArgumentsParser.createOptions; these three keys are the option names main reads.
        Map<String, Map<String, String>> maxArguments = new HashMap<String, Map<String, String>>();
        maxArguments.put("previousResults", new HashMap<String, String>() {{put("description", "the previous results file path");put("type", "String");}});
        maxArguments.put("outputPath", new HashMap<String, String>() {{put("description", "the output file path");put("type", "String");}});
        maxArguments.put("jobName", new HashMap<String, String>() {{put("description", "the job name");put("type", "String");}});
        return maxArguments;
    }
}
