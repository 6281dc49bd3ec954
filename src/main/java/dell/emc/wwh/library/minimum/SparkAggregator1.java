/*
 * Runs the global stage of the minimum job: it parses three options, reads all local CSV results
 * named in previousResults as one dataset and passes it to MinimumExecutor.execGlobal. Global rows
 * are collected to the driver as JSON strings under "minimum". For each distinct source cluster it
 * rebuilds a glob path, re-reads that cluster's local minimum output and keeps those rows too.
 * Both maps are joined into one Gson object with OperationName set, then written through a one-row
 * Spark dataset as JSON to outputPath.
 */
package dell.emc.wwh.library.minimum;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.exceptions.InvalidGlobalParameterException;
import dell.emc.datascience.statistics.descriptive.MinimumExecutor;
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
 * Global stage of the minimum job: combines the local results and writes them as JSON.
 */

public class SparkAggregator1 {
    private final static Logger LOG = LoggerFactory.getLogger(SparkAggregator1.class);

    /**
     * Runs the global minimum stage.
     * @param args the command line arguments
     */
    public static void main(String[] args) throws ColumnNotFoundException, InvalidGlobalParameterException, InvalidDatasetException {
        Map<String, Map<String,String>> minArgs = setupArguments();
        ArgumentsParser argumentsParser = new ArgumentsParser(); //ArgumentsParser is used to parse the command line arguments.
        Options minimumOptions = argumentsParser.createOptions(minArgs);

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            // Options come from setupArguments, so only previousResults, outputPath and jobName
            // are recognised by this stage.
            cmd = parser.parse( minimumOptions, args);
        } catch (ParseException e) {
            // Wrapping in IllegalArgumentException keeps ParseException out of the throws clause
            // and ends the job before Spark starts.
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();

        String inputPath;
        String outputPath;

        inputPath = cmd.getOptionValue("previousResults");
        outputPath = cmd.getOptionValue("outputPath");

        LOG.debug("input:" + inputPath + "\toutput:" + outputPath);
        LOG.info("input:" + inputPath + "\toutput:" + outputPath);

        // Entries are split on commas only, so no path may itself contain a comma.
        String[] inputLocals = inputPath.split(",");  /* all the local results */

        /* read the dataset file */
        Dataset<Row> data = spark.read().option("header", "true").csv(inputLocals);
        System.out.println("Arguments passed to Global Cluster: " + Arrays.toString(args));
        // Casting to Object passes the whole column array as a single logging argument.
        LOG.info("dataset columns: {}", (Object) data.columns());

        Dataset<Row> output = MinimumExecutor.execGlobal(data);

        output.show();

        // Every global row is pulled to the driver as a JSON string; these become the top-level
        // "minimum" list.
        List<String> operationResult = output.toJSON().collectAsList();
        HashMap<String, List<String>> results = new HashMap<>();
        results.put("minimum", operationResult);


        // Names already seen are skipped, so each cluster's folder is read at most once however
        // many of its files are listed.
        HashSet<String> clustersSet = new HashSet<>();
        HashMap<String, HashMap<String, List<String>>> localOutput = new HashMap<>();
        for (String file:inputLocals) {
            String clusterName = "";
            boolean newCluster = false;
            if(file.contains("/from_")) {
                /* debug */
                LOG.debug("File name is: {}", file);
                // Trace: for prefix/intermediate/1/from_west/r.csv, indexFrom+4 lands on the '_'
                // after "from", so the split yields "_west" as the cluster key.
                int indexFrom = file.indexOf("/from_") + 1;
                clusterName = file.substring(indexFrom+4);
                clusterName = clusterName.split("/")[0];
                if(!clustersSet.contains(clusterName)){
                    int indexOfFilePath = file.indexOf("/intermediate/");
                    file = file.substring(0, indexOfFilePath) + "/intermediate/1/from" + clusterName + "/__self__/local/*/minimum";
                    newCluster = true;
                    clustersSet.add(clusterName);
                }
            }
            else{
                // All paths without /from_ share the key "self", so only the first one triggers a
                // read of the local folder.
                if(!clustersSet.contains("self")){ // this will ensure that only one 'self' folder is read
                    int indexOfFilePath = file.indexOf("/intermediate/");
                    file = file.substring(0, indexOfFilePath) + "/intermediate/1/local/*/minimum";
                    clusterName = "self";
                    newCluster = true;
                    clustersSet.add("self");
                }
            }

            if(newCluster){
                HashMap<String, List<String>> localMap = new HashMap<>();
                LOG.info("Reading file: " + file);
                // Only newly seen clusters reach this read; the header row supplies the column
                // names of the JSON strings stored under "minimum".
                Dataset<Row> localDataMinimum = spark.read().option("header", "true").csv(file);
                List<String> dataListMaximum = localDataMinimum.toJSON().collectAsList();
                localMap.put("minimum", dataListMaximum);
                localOutput.put(clusterName, localMap);
            }

        }

        // create JSON from globalOutput and localOutput.
        JsonElement jelement = new JsonParser().parse(results.toString().replaceAll("=", ":"));
        // The results map prints as {minimum=[...]}; after '=' becomes ':' Gson parses it
        // leniently into an object with one array of row objects.
        JsonObject jobject = jelement.getAsJsonObject();
        // localOutput is parsed the same way into an object keyed by cluster name, e.g.
        // {self:{minimum:[...]}}, and attached as localOutputs.
        jobject.add("localOutputs", new JsonParser().parse(localOutput.toString().replaceAll("=", ":")));
        /* add OperationName to the results */
        jobject.addProperty("OperationName", "minimum");

        LOG.info("Final ouput: \n"+jobject.toString());

        // convert back to dataset and write to output file
        List<String> jsonData = Arrays.asList(jobject.toString());
        // Parallelizing the single JSON string lets Spark read it back as a one-row dataset with
        // an inferred schema; writing fails if outputPath already exists under the default save
        // mode.
        JavaRDD<String> dataRDD = new JavaSparkContext(spark.sparkContext()).parallelize(jsonData);
        Dataset<Row> dataToWrite = spark.read().json(dataRDD);
        dataToWrite.write().json(outputPath);
    }

    /**
     * Builds the option table for this stage: each key is an option name mapped to its description
     * and type, later turned into Options by ArgumentsParser.
     */
    public static Map<String, Map<String,String>> setupArguments(){
        Map<String, Map<String,String>> minimumArguments = new HashMap<>();
        minimumArguments.put("previousResults", new HashMap<String, String>() {{ put("description", "the previous results file path");put("type", "String");}});
        minimumArguments.put("outputPath", new HashMap<String, String>() {{ put("description", "the output file path");put("type", "String");}});
        minimumArguments.put("jobName", new HashMap<String, String>() {{ put("description", "the job name");put("type", "String");}});

        return minimumArguments;
    }
}
