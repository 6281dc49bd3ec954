/*
 * Hadoop reducer that adds up the integer counts grouped under each key and emits one record per
 * key with its total, logging each key at info level.
 */
package dell.emc.wwh.library.wordCount.mr;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalReducer
        extends Reducer<Text,IntWritable,Text,IntWritable> {

    private static final Logger LOG = LoggerFactory.getLogger(GlobalReducer.class);

    /**
     * @param  key      each unique key
     * @param  values   values for that key
     * @param  context
     */
    @Override
    protected void reduce(
            Text key,
            Iterable<IntWritable> values,
            Context context)
            throws IOException, InterruptedException {
        LOG.info("global reducer: " + key.toString());
        int sum = 0;
        for (IntWritable c : values) { sum += c.get(); }
        // A new IntWritable is built for each key: values 2, 3 and 1 give 6, no values give 0, and
        // an int total past its maximum wraps.
        context.write(key, new IntWritable(sum));
    }

}
