/*
 * Stand-in for the platform's part in the MapReduce word count: it submits, to Hadoop's own local job
 * runner, one local job per input (Hadoop's TokenCounterMapper with LocalReducer, written as
 * SequenceFiles of Text/IntWritable) and then the global job (Hadoop's identity Mapper with
 * GlobalReducer) over all the local outputs.
 */
package dell.emc.wwh.stubs;

import dell.emc.wwh.library.wordCount.mr.GlobalReducer;
import dell.emc.wwh.library.wordCount.mr.LocalReducer;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.map.TokenCounterMapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;

public class WordCountMapReduce {

    /** Usage: {@code WordCountMapReduce <output> <input> [<input> ...]}; the totals go to {@code <output>/global}. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: WordCountMapReduce <output> <input>...");
            System.exit(2);
        }
        System.exit(run(args[0], Arrays.copyOfRange(args, 1, args.length)) ? 0 : 1);
    }

    /** Runs a local job per input, then the global job over their outputs; true when all succeeded. */
    public static boolean run(String output, String... inputs) throws Exception {
        Configuration conf = new Configuration();
        Job global = job(conf, "global word count", Mapper.class, GlobalReducer.class, new Path(output, "global"));
        global.setInputFormatClass(SequenceFileInputFormat.class);
        for (int i = 0; i < inputs.length; i++) {
            Path localOutput = new Path(output, "local/" + i);
            Job local = job(conf, "local word count " + i, TokenCounterMapper.class, LocalReducer.class, localOutput);
            local.setOutputFormatClass(SequenceFileOutputFormat.class);
            FileInputFormat.addInputPath(local, new Path(inputs[i]));
            if (!local.waitForCompletion(true)) {
                return false;
            }
            FileInputFormat.addInputPath(global, localOutput);
        }
        return global.waitForCompletion(true);
    }

    @SuppressWarnings("rawtypes")
    private static Job job(Configuration conf, String name, Class<? extends Mapper> mapper,
                           Class<? extends org.apache.hadoop.mapreduce.Reducer> reducer, Path output) throws IOException {
        Job job = Job.getInstance(conf, name);
        job.setJarByClass(reducer);
        job.setMapperClass(mapper);
        job.setReducerClass(reducer);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(IntWritable.class);
        FileOutputFormat.setOutputPath(job, output);
        return job;
    }
}
