/*
 * Runs one local step of the privacy-preserving percentile computation on Spark, after the first
 * global step has finished. main parses the command line against the option table built by
 * setupArguments. It reads the local CSV input and the earlier global result files, and takes the
 * loop number from the first global row. From loop 2 on, it also rereads the local outputs of
 * loops 2 through that number. All of these go to PrivacyPreservingPercentileExecutor.execLocal,
 * and the result is written as one headered CSV to outputPath for the global job of the same loop.
 */
package dell.emc.wwh.library.priv_pres_percentile;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.statistics.descriptive.PrivacyPreservingPercentileExecutor;
import dell.emc.wwh.library.utils.ArgumentsParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the second iteration of local job for
 * Privacy Preserving Percentile. It uses the global job's result
 * from the first iteration and all the other previous
 * local results to compute the current local result
 * which it writes out to another file to be aggregate by
 * the corresponding global job in same iteration.
 *
 */
public class SparkLocal2 {
    private static final Logger LOG = LoggerFactory.getLogger(SparkLocal2.class);

    /**
     * The option names read below through cmd.getOptionValue must match the keys put in
     * setupArguments. A parse failure is rethrown as IllegalArgumentException, so the job stops
     * before any Spark session is created.
     */
    public static void main(String[] args){

        Map<String, Map<String, String>> percentileArgs = setupArguments();

        ArgumentsParser argumentsParser = new ArgumentsParser();

        Options percentileOptions = argumentsParser.createOptions(percentileArgs);

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;

        try {
            cmd = parser.parse( percentileOptions, args);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        final SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();

        LOG.info("dell.emc.wwh.spark.example.SparkLocal2.main()");

        String inputPath = cmd.getOptionValue("inputPath");
        String previousGlobalResults = cmd.getOptionValue("previousResults");
        String outputPath = cmd.getOptionValue("outputPath");
        LOG.info("input: {}\tprevres: {}\toutput: {}", inputPath, previousGlobalResults, outputPath);
        String colToPerc = cmd.getOptionValue("column");
        // The numeric options are parsed with Integer.parseInt, so an absent or non-integer value
        // ends the job with NumberFormatException.
        int percentileK = Integer.parseInt(cmd.getOptionValue("percentileK"));
        int precision = Integer.parseInt(cmd.getOptionValue("precision"));
        int securityPoints = Integer.parseInt(cmd.getOptionValue("securityPoints"));
        int minRecords = Integer.parseInt(cmd.getOptionValue("minRecords"));

        int loopnum;
        // Paths containing "/histogram" are dropped, so only the remaining global result files are
        // read below; for example "a/1/global/x.csv,a/1/global/histogram/y.csv" leaves just
        // "a/1/global/x.csv".
        String[] paths=previousGlobalResults.split(",");
        ArrayList<String> filteredPaths=new ArrayList<>();
        for (int i = 0; i < paths.length; i++) {
            if(!paths[i].contains("/histogram")){
                filteredPaths.add((paths[i]));
            }
        }
        LOG.info("filtered paths: {}", filteredPaths);

        //Read the input data file
        Dataset<Row> data = spark.read().option("header", "true").csv(inputPath);

        //Read the previous iterations' results
        Dataset<Row> prevGlobalResData = spark.read().
                option("header", "true").csv(filteredPaths.toArray(new String[filteredPaths.size()]));

        data.show();
        LOG.info("dataset columns: {}", (Object) data.columns());
        LOG.info("dataset columns: {}", (Object) prevGlobalResData.columns());
        // The CSVs are read with a header but without schema inference, so every column,
        // loopNumber included, arrives as a string; hence getString(0) and parseInt. Only the
        // first row's loopNumber is used, and the value in any other row is ignored.
        try{
            String loopNumStr = prevGlobalResData.select("loopNumber").first().getString(0);
            LOG.info("loop number: {}", prevGlobalResData.select("loopNumber").first());
            LOG.info("loop number string: {}", prevGlobalResData.select("loopNumber").first().getString(0));


            //Read the local paths from previous iterations
            loopnum = Integer.parseInt(loopNumStr);
            Dataset<Row> prevLocalRes = null;

            if(loopnum>=2 ){
                String localPrevResPath="";
                for (int i = 2; i <= loopnum; i++) {
                    localPrevResPath+=previousGlobalResults.replaceAll(loopNumStr+"/global.*",i+"/local/*/").replaceAll("/.*/\\.csv","");
                    if(i<loopnum){
                        localPrevResPath+=",";
                    }
                }

                LOG.info("paths to previous local outputs: {}", localPrevResPath);
                prevLocalRes = spark.read().
                        option("header", "true").csv(localPrevResPath.split(","));

            }

            // The iteration argument is the constant 2 whatever loopnum is; loopnum only decides
            // which local histories are read.
            Dataset<Row> output = PrivacyPreservingPercentileExecutor.execLocal(data,
                    colToPerc,percentileK,2,
                    prevGlobalResData, prevLocalRes, precision, securityPoints,
                    minRecords);

            //write the output to one file
            output.show();
            LOG.info("output dataset from local job iteration 2 written to: {}", outputPath);
            // coalesce(1) moves all rows into one partition, so the output directory holds a
            // single part file for the global job to read.
            output.coalesce(1).write().option("header", "true").csv(outputPath);
        }catch (ColumnNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the option table handed to ArgumentsParser.createOptions, where each key is an option
     * name mapped to its description and type. Each entry uses a double-brace initializer, an
     * anonymous HashMap subclass filled in its instance initializer.
     */
    public static Map<String,Map<String,String>> setupArguments(){
        Map<String, Map<String, String>> percentileArguments = new HashMap<>();


        percentileArguments.put("inputPath",new HashMap<String, String>() {{
            put("description", "the input file path");
            put("type", "String"); }});

        percentileArguments.put("previousResults",new HashMap<String, String>() {{
            put("description", "the previous results file path");
            put("type", "String"); }});

        percentileArguments.put("outputPath",new HashMap<String, String>() {{
            put("description", "the output file path");
            put("type", "String"); }});


        percentileArguments.put("jobName",new HashMap<String, String>() {{
            put("description", "the job name");
            put("type", "String"); }});


        percentileArguments.put("column",new HashMap<String, String>() {{
            put("description", "the data column to perform privacy preserving percentile on");
            put("type", "String"); }});


        percentileArguments.put("minRecords",new HashMap<String, String>() {{
            put("description", "the minimum records allowed");
            put("type", "String"); }});

        percentileArguments.put("slices",new HashMap<String, String>() {{
            put("description", "the number of slices");
            put("type", "String"); }});

        percentileArguments.put("min",new HashMap<String, String>() {{
            put("description", "the minimum value");
            put("type", "String"); }});

        percentileArguments.put("max",new HashMap<String, String>() {{
            put("description", "the maximum value");
            put("type", "String"); }});


        percentileArguments.put("precision",new HashMap<String, String>() {{
            put("description", "the precision value");
            put("type", "String"); }});

        percentileArguments.put("percentileK",new HashMap<String, String>() {{
            put("description", "");
            put("type", "String"); }});

        percentileArguments.put("securityPoints",new HashMap<String, String>() {{
            put("description", "");
            put("type", "String"); }});


        return percentileArguments;
    }
}
