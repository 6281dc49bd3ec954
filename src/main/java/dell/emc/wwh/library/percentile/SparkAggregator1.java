/*
 * Runs the first global percentile iteration and merges the local histograms. It takes a
 * comma-separated list of local-phase output directories from --previousResults and sorts each
 * path into a percentile or histogram group by a substring of the path. Each group is loaded as
 * headered CSV. The percentile group goes through PercentileExecutor.execGlobal at iteration 1
 * with the parsed precision, and the histogram group through HistogramExecutor.execGlobal. Both
 * results are written under --outputPath. The command line must be parsed first, because the Spark
 * app name, every path and the precision all come from it.
 */
package dell.emc.wwh.library.percentile;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;
import dell.emc.datascience.statistics.descriptive.HistogramExecutor;
import dell.emc.datascience.statistics.descriptive.PercentileExecutor;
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
 * ScalarAggregation (percentile) Job's GlobalPhase (Aggregator) program.
 */
public class SparkAggregator1
{

    private static final Logger LOG = LoggerFactory.getLogger(SparkAggregator1.class);

    /**
     * Wraps the two checked executor exceptions in RuntimeException, so main itself declares none
     * and the job ends on any dataset or column error.
     */
    public static void main(String[] args) {
        /*
        --inputPath -> the input file path
        --previousResults -> percentile and histogram files from the local phases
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
            // A ParseException is rethrown as IllegalArgumentException, so bad arguments stop the
            // job before any Spark session is built.
            cmd = parser.parse(percentileOptions, args);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        // Build spark session
        SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();
        LOG.info("dell.emc.wwh.spark.example.SparkAggregator1.main()");

        // The input paths are taken from --previousResults, not --inputPath, and must be separated
        // by commas with no surrounding spaces, since the split below does not trim.
        String inputPath       = cmd.getOptionValue("previousResults");
        String outputPath      = cmd.getOptionValue("outputPath");

        LOG.debug("input:"+inputPath+"\toutput:"+outputPath);
        LOG.info("input:"+inputPath+"\toutput:"+outputPath);

        // Split the local outputs into histogram and percentile inputs
        String[] inputLocals = inputPath.split(",");
        ArrayList<String> histogramInputs = new ArrayList<>();
        ArrayList<String> percentileInputs = new ArrayList<>();
        // A path containing "/histogram" goes to the histogram list even if it also contains
        // "/percentile", because that test runs first. A path with neither substring is ignored.
        // For example, ".../local/0/histogram" becomes a histogram input and
        // ".../local/0/percentile" a percentile input.
        for( int i=0;i<inputLocals.length;i++ ) {
            if( inputLocals[i].contains("/histogram") ) {
                histogramInputs.add(inputLocals[i]);
            } else if( inputLocals[i].contains("/percentile") ) {
                percentileInputs.add(inputLocals[i]);
            }
        }

        String[] percentileLocals = percentileInputs.toArray(new String[percentileInputs.size()]);
        String[] histogramLocals = histogramInputs.toArray(new String[histogramInputs.size()]);

        Dataset<Row> percData = spark.read().option("header", "true").csv(percentileLocals);
        percData.show();

        Dataset<Row> histogramData = spark.read().option("header", "true").csv(histogramLocals);

        // Integer.parseInt throws NumberFormatException on a missing or non-integer --precision.
        int precision = Integer.parseInt(cmd.getOptionValue("precision"));

        // Perform global functions
        try {
            // Execute global percentile iteration 1 and write to output
            Dataset<Row> percOutput = PercentileExecutor.execGlobal(percData, 1, precision);
            percOutput.show();
            // The percentile result must be written before the histogram. Under Spark's default
            // save mode, a write to an existing path fails. Written in the other order, outputPath
            // would already exist once outputPath/histogram was created.
            percOutput.write().option("header", "true").csv(outputPath);

            // Execute for global histogram
            Dataset<Row> histogramOutput = HistogramExecutor.execGlobal(histogramData);
            // The merged histogram lands in a histogram subdirectory inside the percentile output
            // directory.
            histogramOutput.write().option("header", "true").csv(outputPath+"/histogram");
        } catch (InvalidDatasetException e) {
            throw new RuntimeException(e);
        } catch (ColumnNotFoundException e) {
            throw new RuntimeException(e);
        }



    }

    /**
     * Builds the option spec passed to ArgumentsParser.createOptions as a map from option name to
     * its description and type. All five options are declared as String, so main does the number
     * parsing.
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
