/*
 * Runs the global step of a depth-calculation Spark job: it reads one or more header CSV result
 * sets, passes them to DepthCalculationDNAExecutor.execGlobal, and writes a single JSON record.
 * The computed rows are pulled to the driver as JSON strings and grouped by a key taken from each
 * string. Each group becomes an object, the objects are wrapped in a "dna" list, and an
 * OperationName property is added before the record is written to outputPath.
 */
package dell.emc.wwh.library.depthCalculation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dell.emc.datascience.statistics.descriptive.DepthCalculationDNAExecutor;
import dell.emc.wwh.library.utils.ArgumentsParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    public static void main(String[] args) {

        Map<String, Map<String, String>> depthCalArgs = setupArguments();

        ArgumentsParser argumentsParser = new ArgumentsParser();

        Options depthCalOptions = argumentsParser.createOptions(depthCalArgs);

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;

        // A ParseException is rethrown unchecked, so main stops before any Spark session exists,
        // and cmd is never null after this block.
        try {
            // parse the command line passed arguments
            cmd = parser.parse(depthCalOptions, args);
        } catch (ParseException e) {
            // oops, something went wrong
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        final SparkSession spark = SparkSession.builder()
                .appName(cmd.getOptionValue("jobName"))
                .getOrCreate();

        LOG.info("dell.emc.wwh.spark.example.SparkAggregator1.main()");

        String inputPath = cmd.getOptionValue("previousResults");
        String outputPath = cmd.getOptionValue("outputPath");
        LOG.debug("input:" + inputPath + "\toutput:" + outputPath);
        LOG.info("input:" + inputPath + "\toutput:" + outputPath);



        // previousResults may name several paths separated by commas, and all of them are read
        // into one dataset, each file's first line giving the column names.
        Dataset<Row> data = spark.read()
                .option("header", "true")
                .csv(inputPath.split(","));


        System.out.println("Arguments passed to Global Cluster: " + Arrays.toString(args));
        System.out.println("GLOBAL INPUT DATA: ");
        data.show();

        LOG.info("dataset columns: {}", (Object) data.columns());

        Dataset<Row> output = DepthCalculationDNAExecutor.execGlobal(data);

        output.show();
        LOG.info("OUTPUT: {}", output);

        // Every row becomes one compact JSON string, and collectAsList pulls all of them into
        // driver memory, so the grouping below runs on the driver.
        List<String> operationResult2 = output.toJSON().collectAsList();
        LOG.info("OP RES 2: {}", operationResult2);

        HashMap<String,List<String>> dataReturned = new HashMap<>();

        // The group key is the text after the first colon in the seventh comma-separated piece of
        // the row string, with quotes kept: a piece "k":"v" gives the key "v". A row with fewer
        // than seven pieces throws ArrayIndexOutOfBoundsException.
        for(int i=0; i < operationResult2.size();i++){
            String[] res = operationResult2.get(i).split(",");
            List<String> val = dataReturned.get(res[6].split(":")[1]);
            if (val==null){
                  List<String> row = new ArrayList<>();
                  row.add(operationResult2.get(i));
                  dataReturned.put(res[6].split(":")[1],row);
            }
            else{
                val.add(operationResult2.get(i));
                dataReturned.put(res[6].split(":")[1],val);
            }

        }

        System.out.println("**************************");
        System.out.println(dataReturned);

        Set<String> keys = dataReturned.keySet();
        List<String> keyList = new ArrayList<>();
        keyList.addAll(keys);
        List<String> finalRes = new ArrayList<>();
        JsonElement jelement;
        String jsonifyString;

        for(int i=0;i< dataReturned.size();i++){
            // List.toString joins the row objects as [a, b], so key "v" with two rows gives
            // {"v":[{...}, {...}]}, which Gson parses into a real nested object.
            jsonifyString= "{"+keyList.get(i)+":"+dataReturned.get(keyList.get(i).toString())+"}";
            System.out.println(jsonifyString);
            jelement = new JsonParser().parse(jsonifyString);
            JsonObject jobject = jelement.getAsJsonObject();
            finalRes.add(jobject.toString());
        }

        HashMap<String,List<String>> results = new HashMap<>();
        results.put("dna",finalRes);

        // HashMap.toString prints {dna=[...]}, and replacing "=" gives {dna:[...]}, which Gson's
        // lenient JsonParser accepts even though the key is unquoted.
        jelement = new JsonParser().parse(results.toString().replaceAll("=",":"));
        JsonObject jobject = jelement.getAsJsonObject();
        jobject.addProperty("OperationName","dna_sequencing");

        LOG.info("Final ouput: \n" + jobject.toString());

        // The one JSON string is parallelized and read back so that Spark infers a schema, and it
        // is written as a single JSON record.
        List<String> jsonData = Arrays.asList(jobject.toString());
        JavaRDD<String> dataRDD = new JavaSparkContext(spark.sparkContext()).parallelize(jsonData);

        Dataset<Row> dataToWrite = spark.read().json(dataRDD);
        dataToWrite.write()
                .json(outputPath);



    }

    /**
     * Maps each option name to its description and type attributes, which
     * ArgumentsParser.createOptions uses to build the command-line Options.
     */
    public static Map<String, Map<String, String>> setupArguments() {
        Map<String, Map<String, String>> depthArguments = new HashMap<>();
        depthArguments.put("previousResults", new HashMap<String, String>() {{
            put("description", "the previous results file path");
            put("type", "String");

        }});
        depthArguments.put("outputPath", new HashMap<String, String>() {{
            put("description", "the output file path");
            put("type", "String");

        }});
        depthArguments.put("jobName", new HashMap<String, String>() {{
            put("description", "the job name");
            put("type", "String");
        }});

        return depthArguments;
    }


}
