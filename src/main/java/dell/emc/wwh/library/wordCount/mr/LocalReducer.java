/*
 * Hadoop reducer that sums the integer counts for each key and writes the key with that total,
 * logging each key it handles.
 */
package dell.emc.wwh.library.wordCount.mr;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalReducer
        extends Reducer<Text,IntWritable,Text,IntWritable> {
    /**
     * One instance is reused for every key: each reduce call overwrites it with set before
     * context.write, so it holds only the latest key's total.
     */
    private IntWritable sum = new IntWritable();
    private static final Logger LOG = LoggerFactory.getLogger(LocalReducer.class);

    /**
     * the reduce function for the map reduce job
     * @param key
     * @param values
     * @param context
     */
    @Override
    public void reduce(Text key,
                       Iterable<IntWritable> values,
                       Context context)
            throws IOException, InterruptedException {
        LOG.info("reducer: "+ key.toString());
        int _sum = 0;
        for (IntWritable c : values) { _sum += c.get(); }
        sum.set(_sum);
        context.write(key, sum);
    }
}
