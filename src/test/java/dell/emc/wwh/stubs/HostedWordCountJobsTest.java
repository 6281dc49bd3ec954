package dell.emc.wwh.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hosted word-count jobs, each pair run through the host that loads it: Hadoop's local job runner for the
 * reducers, the stream runtime stand-in for the LocalJob/GlobalJob pairs.
 */
public class HostedWordCountJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<Path> nodes() throws Exception {
        Path first = folder.newFile("node1.txt").toPath();
        Path second = folder.newFile("node2.txt").toPath();
        // node1 holds 8 words and node2 holds 5, so 13 in all.
        Files.write(first, List.of("The cat.", "the dog", "one", "two", "three", "four"));
        Files.write(second, List.of("a dog and", "the cat"));
        return List.of(first, second);
    }

    private static String stream(List<Path> nodes, String... jobs) throws Exception {
        // The rounds the runtime prints are discarded here.
        return StreamRuntime.run(List.of(jobs), nodes, new PrintStream(new ByteArrayOutputStream()));
    }

    @Test
    public void mapReduceReducersAddEachWordOverAllInputs() throws Exception {
        List<Path> nodes = nodes();
        String out = folder.getRoot() + "/mr";
        assertTrue(WordCountMapReduce.run(out, nodes.get(0).toString(), nodes.get(1).toString()));
        Set<String> totals = new TreeSet<>(Files.readAllLines(Path.of(out, "global", "part-r-00000")));
        // TokenCounterMapper splits on whitespace only, so case and punctuation are kept: "The"
        // and "cat." count apart from "the" and "cat".
        assertEquals(new TreeSet<>(List.of("The\t1", "a\t1", "and\t1", "cat\t1", "cat.\t1", "dog\t2", "four\t1", "one\t1",
                "the\t2", "three\t1", "two\t1")), totals);
    }

    @Test
    public void streamWordCountAddsTheNodesCounts() throws Exception {
        Set<String> counts = new TreeSet<>(List.of(stream(nodes(), "LocalWordCount", "GlobalWordCount").split("\n")));
        // Here the words are lowercased and the punctuation dropped, so "the" counts 3.
        assertEquals(new TreeSet<>(List.of("a,1", "and,1", "cat,2", "dog,2", "four,1", "one,1", "the,3", "three,1", "two,1")), counts);
    }

    @Test
    public void streamSumAddsTheWordCountsOfThePreviousGlobalResult() throws Exception {
        // The previous global counts add up to 13; the expected 26 is that total once for each of
        // the two nodes.
        assertEquals("26", stream(nodes(), "LocalWordCount", "GlobalWordCount", "LocalSum", "GlobalSum"));
    }

    @Test
    public void counterAndDividerRepeatUntilTheDividerIsFinished() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        assertEquals("0.5", StreamRuntime.run(List.of("Counter", "Divider"), nodes(), new PrintStream(printed)));
        // Only the last round's value is returned, while every round is printed.
        assertEquals(List.of("Divider round 1:", "2.0", "Divider round 2:", "1.0", "Divider round 3 (finished):", "0.5"),
                List.of(printed.toString().split("\n")));
    }
}
