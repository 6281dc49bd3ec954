/*
 * Runs Spark job mains end to end on small text files and checks what they write: a two-step sum,
 * a one-step word count over two files, and an iterative word count. In the iterative case the
 * first file goes through two preprocessing steps before the local round, and the second file
 * joins it there. The aggregator then produces the totals.
 */
package dell.emc.wwh.library;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;

import org.apache.spark.sql.SparkSession;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs whose mains make their own SparkContext and stop it: each runs as it is written,
 * after the shared session is stopped.
 */
public class SparkContextJobsTest extends JobTestSupport {

    @Before
    public void stopSharedSession() {
        // getDefaultSession returns a Scala Option, so it is checked first; calling get on an
        // empty Option would throw.
        if (SparkSession.getDefaultSession().isDefined()) {
            SparkSession.getDefaultSession().get().stop();
        }
    }

    @Test
    public void simpleSumParsesTheSecondColumnAndAddsIt() throws Exception {
        // The second column holds 1 + 2 + 39 = 42, which is the single line expected in
        // global/results.
        String in = file("s.csv", "a,1", "b,2", "c,39");
        String local = folder.getRoot() + "/local";
        String global = folder.getRoot() + "/global";
        dell.emc.wwh.library.sum.sparksql.LocalJob.main(new String[]{in, "none", local, "test"});
        dell.emc.wwh.library.sum.GlobalJob.main(new String[]{local, global, "test"});
        assertEquals(List.of("42"), Files.readAllLines(Paths.get(global, "results")));
    }

    @Test
    public void wordCountCountsEachWordOfAllInputs() throws Exception {
        // Both files are joined by a comma into one input argument. The expected counts show that
        // punctuation is dropped, so "cat." and "dog," count as cat and dog, and "the" appears 2 +
        // 1 = 3 times.
        String texts = file("t1.txt", "the cat. the dog,") + "," + file("t2.txt", "a dog and the cat");
        String out = folder.getRoot() + "/counts";
        dell.emc.wwh.library.wordCount.spark.SparkWordCountExample.main(new String[]{texts, out, "test"});
        // Comparing TreeSets ignores the order in which the output lines were written.
        assertEquals(new TreeSet<>(List.of("a,1", "and,1", "cat,2", "dog,2", "the,3")), new TreeSet<>(lines(out)));
    }

    @Test
    public void iterativeWordCountAddsTheLocalCountsOfBothClusters() throws Exception {
        String pre1 = folder.getRoot() + "/pre1";
        String pre2 = folder.getRoot() + "/pre2";
        // Only t1 goes through the two preprocessing steps; t2 goes straight into the iterative
        // round as a second input.
        dell.emc.wwh.library.wordCount.spark.Preprocess1.main(new String[]{file("t1.txt", "the cat. the dog,"), "none", pre1, "test"});
        dell.emc.wwh.library.wordCount.spark.Preprocess2.main(new String[]{pre1, "none", pre2, "test"});
        locals(dell.emc.wwh.library.wordCount.spark.SparkWordcountIterative::main, 1, "none", pre2, file("t2.txt", "a dog and the cat"));
        aggregate(dell.emc.wwh.library.wordCount.spark.SparkAggregator::main, 1, previous(1, ""));
        // The expected totals match the plain word count above, but each line is written as a
        // printed tuple, "(word,count)".
        assertEquals(new TreeSet<>(List.of("(a,1)", "(and,1)", "(cat,2)", "(dog,2)", "(the,3)")), new TreeSet<>(lines(global(1))));
    }
}
