package dell.emc.wwh.library.percentile;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidGlobalParameterException;
import dell.emc.datascience.statistics.descriptive.HistogramExecutor;
import dell.emc.datascience.statistics.descriptive.PercentileExecutor;
import dell.emc.wwh.library.utils.ArgumentsParser;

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
 * Percentile Job's LocalPhase program for iteration 1. Computes the local percentile
 * output and the local histogram of the requested column.
 */
public class SparkLocal1 {

    private static final Logger LOG = LoggerFactory.getLogger(SparkLocal1.class);
    /**
     * Local phase for iteration 1. It writes the local percentile output and the histogram of one
     * column, side by side under outputPath.
     */
    public static void main(String[] args) throws ColumnNotFoundException, InvalidGlobalParameterException {
    /*
        --inputPath -> the input file path
        --previousResults -> the previous results file path
        --outputPath -> save output to
        --column -> the data column to compute the percentile on
        --minRecords -> min number of records that have to be shared
        --slices -> number of histogram slices
        --min -> min value
        --max -> max value
        --precision -> the precision value
        --percentileK -> value of percentile to be calculated, eg: 5th percentile, etc.
        --jobName -> cluster job name
        */
        // Parse arguments passed in
        Map<String, Map<String, String>> scalarArgs = setupArguments();
        ArgumentsParser argumentsParser = new ArgumentsParser();
        Options scalarOptions = argumentsParser.createOptions(scalarArgs);
        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse(scalarOptions, args);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        // Build spark session
        SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();
        LOG.info("dell.emc.wwh.spark.example.SparkLocal1.main()");

        // Input file path, read with the SparkSession
        String inputPath = cmd.getOptionValue("inputPath");
        // Path of the previous results
        String previousResults = cmd.getOptionValue("previousResults");
        // Where to write data when complete
        String outputPath = cmd.getOptionValue("outputPath");
        LOG.info("input: {}\tprevres: {}\toutput: {}", inputPath, previousResults, outputPath);

        // get additional arguments required from command-line options
        String colToPerc = cmd.getOptionValue("column");
        // Each numeric option throws NumberFormatException if missing or malformed, before any
        // data is read.
        int percentileK = Integer.parseInt(cmd.getOptionValue("percentileK"));
        int precision = Integer.parseInt(cmd.getOptionValue("precision"));
        int slices    = Integer.parseInt(cmd.getOptionValue("slices"));
        Double min      = Double.parseDouble(cmd.getOptionValue("min"));
        Double max      = Double.parseDouble(cmd.getOptionValue("max"));
        int minRecords = Integer.parseInt(cmd.getOptionValue("minRecords"));

        LOG.info("Column to percentile: {}",colToPerc);
        LOG.info("percentile k: {}",percentileK);
        LOG.info("precision: {}",precision);
        LOG.info("slices: {}",slices);

        // Read the input data as CSV
        Dataset<Row> data = spark.read().option("header", "true").csv(inputPath);
        // The cast to Object makes the logger treat the column array as one argument instead of
        // spreading it as varargs.
        LOG.info("dataset columns: {}",(Object) data.columns());

        // Compute the local percentile output and write it
        Dataset<Row> percentilesOutput = PercentileExecutor.execLocal(data, colToPerc, percentileK, 1, null, precision, minRecords);
        percentilesOutput.show();
        // The "/percentile" and "/histogram" subfolder names matter downstream. SparkAggregator1
        // routes its inputs by these substrings, and SparkAggregator4 swaps one for the other.
        // Renaming either breaks both.
        percentilesOutput.write().option("header", "true").csv(outputPath+"/percentile");

        // Now to execute a histogram job too -- there will be two outputs
        Dataset<Row> histogramOutput = HistogramExecutor.execLocal(data, colToPerc, min, max, slices);
        LOG.info("output histogram from local job iteration 1 written to: {}", outputPath);
        histogramOutput.write().option("header", "true").csv(outputPath+"/histogram");

    }

    /**
     * Declares every option this phase reads. All are typed String, and numeric values are parsed
     * in main.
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
        percentileArguments.put("column", new HashMap<String, String>() {{
            put("description", "the data column to perform privacy preserving percentile on");
            put("type", "String");
        }});
        percentileArguments.put("minRecords", new HashMap<String, String>() {{
            put("description", "the minimum records allowed");
            put("type", "String");
        }});
        percentileArguments.put("slices", new HashMap<String, String>() {{
            put("description", "the number of slices");
            put("type", "String");
        }});
        percentileArguments.put("min", new HashMap<String, String>() {{
            put("description", "the minimum value");
            put("type", "String");
        }});
        percentileArguments.put("max", new HashMap<String, String>() {{
            put("description", "the maximum value");
            put("type", "String");
        }});
        percentileArguments.put("precision", new HashMap<String, String>() {{
            put("description", "the precision value");
            put("type", "String");
        }});
        percentileArguments.put("percentileK", new HashMap<String, String>() {{
            put("description", "value of percentile to be calculated, eg: 5th percentile, etc.");
            put("type", "String");
        }});


        return percentileArguments;
    }
}
