/*
 * Runs IRSolrStream against two cores, s1 and s2, which are emptied before each test and filled
 * through add, so every doc's key, timestamp minute and odd/even type line up. Start and upto
 * positions are base64 strings holding one _version_ per shard, built by start from versions read
 * back with version. The tests check hand-out order with and without a sort field, resuming from
 * getLastId, query and upto bounds, unreachable replicas, per-shard version lookups, errors, and
 * the pause after a shard runs dry.
 */
package com.prinerel.solrutils;

import static com.prinerel.solrutils.SolrTestCores.emptyCore;
import static com.prinerel.solrutils.SolrTestCores.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.prinerel.utils.Utility;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Before;
import org.junit.Test;

public class IRSolrStreamTest {
  /**
   * No Solr listens on port 1, so this URL stands for a replica that refuses connections.
   */
  static final String DOWN = "http://localhost:1/solr";
  String s1, s2;
  String[] both;

  @Before
  public void emptyShards() throws Exception {
    s1 = emptyCore("s1");
    s2 = emptyCore("s2");
    both = new String[]{s1, s2};
  }

  /**
   * Adds one doc per key in the given order; each key ends in its doc's timestamp minute.
   */
  static void add(String core, String... docKeys) throws Exception {
    IRSolrServer solr = new IRSolrServer(core);
    for(String key : docKeys) {
      // The key's tail after its first character is the minute: b6 gives minute 6, a timestamp of
      // 360000 ms and type even.
      int minute = Integer.parseInt(key.substring(1));
      SolrInputDocument doc = new SolrInputDocument();
      doc.addField("docKey", key);
      doc.addField("timestamp", new Date(minute * 60000L));
      doc.addField("type", minute % 2 == 0 ? "even" : "odd");
      solr.solr.add(doc);
    }
    // Commit so the docs are searchable before any stream queries them.
    solr.solr.commit();
  }

  static long version(String core, String docKey) throws Exception {
    return (Long)SolrTestCores.get(core, docKey).get("_version_");
  }

  /**
   * One long per shard, in the same order as the cores passed to the stream.
   */
  static String start(long... versions) {
    return Utility.base64EncodeStr(versions);
  }

  @Test
  public void roundRobinHandsOutEachDocOnce() throws Exception {
    add(s1, "a1", "a2", "a3");
    add(s2, "b1", "b2");
    IRSolrStream stream = new IRSolrStream(both, start(0, 0), null);
    // With no sort field, docs alternate between shards: a1 from s1, then b1 from s2.
    assertEquals(Arrays.asList("a1", "b1"), keys(stream.getNext(2)));
    // s2 runs dry after b2, so s1 alone supplies a3.
    assertEquals(Arrays.asList("a2", "b2", "a3"), keys(stream.getNext(10)));
  }

  @Test
  public void sortDateFieldMergesByTimestamp() throws Exception {
    add(s1, "a1", "a4", "a5");
    add(s2, "b2", "b3", "b6");
    assertEquals(Arrays.asList("a1", "b2", "b3", "a4", "a5", "b6"),
        keys(new IRSolrStream(both, start(0, 0), "timestamp").getNext(10)));
    // Long.MAX_VALUE as every shard's start lets a descending stream take all docs from the top.
    IRSolrStream desc = new IRSolrStream(both, start(Long.MAX_VALUE, Long.MAX_VALUE), "timestamp");
    assertEquals(Arrays.asList("b6", "a5", "a4", "b3", "b2", "a1"),
        keys(desc.setDescending().getNext(10)));
  }

  @Test
  public void resumeHandsOutExactlyTheRest() throws Exception {
    add(s1, "a1", "a2", "a3", "a4");
    add(s2, "b1", "b2", "b3", "b4");
    IRSolrStream stream = new IRSolrStream(both, start(0, 0), null).setQueryChunkSize(2);
    assertEquals(Arrays.asList("a1", "b1", "a2"), keys(stream.getNext(3)));
    // b2 is cached by now but not read.
    List<String> rest = keys(new IRSolrStream(both, stream.getLastId(), null).getNext(10));
    // The resumed stream's order is not asserted, only that no doc is lost or repeated, so the
    // keys are sorted first.
    Collections.sort(rest);
    assertEquals(Arrays.asList("a3", "a4", "b2", "b3", "b4"), rest);
  }

  @Test
  public void queryUptoAndChunksKeepToTheirBounds() throws Exception {
    add(s1, "a1", "a2", "a3", "a4", "a5", "a6", "a7");
    IRSolrStream stream = new IRSolrStream(new String[]{s1}, start(0), null).setQuery("type:odd")
        .setUpto(start(version(s1, "a5"))).setQueryChunkSize(2).setMaxQTimeMs(0);
    assertEquals("a1", stream.getNext().get("docKey"));
    assertEquals(3, stream.getTotalNumFound());
    assertEquals(Arrays.asList("a3", "a5"), keys(stream.getNext(10)));
  }

  @Test
  public void deadReplicaIsSkipped() throws Exception {
    add(s1, "a1");
    // One shard with two replicas, the unreachable one listed first.
    IRSolrStream stream = new IRSolrStream(new String[][]{{DOWN, s1}}, start(0), null);
    assertEquals(Arrays.asList("a1"), keys(stream.getNext(10)));
  }

  @Test
  public void versionsPerShard() throws Exception {
    add(s1, "a1", "a2", "a3");
    add(s2, "b5");
    String[][] cores = {{s1}, {s2}};
    long a1 = version(s1, "a1"), a2 = version(s1, "a2"), a3 = version(s1, "a3");
    long b5 = version(s2, "b5");
    // getMaxVersions gives each shard's highest version: a3 for s1 and b5 for s2.
    assertEquals(Arrays.toString(new long[]{a3, b5}), decode(IRSolrStream.getMaxVersions(cores)));
    // Up to minute 2: s2 has no match.
    assertEquals(Arrays.toString(new long[]{a2, 0}),
        decode(IRSolrStream.getVersionsFromTs(cores, new Date(2 * 60000L))));
    // The 2nd doc from a1 on; s2 has no 2nd doc and falls back to its max.
    assertEquals(Arrays.toString(new long[]{a2, b5}),
        decode(IRSolrStream.getVersionsFromQuery(cores, "*:*", start(a1, 0), 2)));
  }

  static String decode(IRSolrStream.LastDocInfo info) {
    return Arrays.toString(Utility.base64DecodeLongArr(info.versions));
  }

  @Test
  public void errors() throws Exception {
    String[][] down = {{DOWN}};
    // A shard whose only replica is unreachable makes both calls throw SolrServerException.
    assertThrows(SolrServerException.class, () -> new IRSolrStream(down, start(0), null).getNext());
    assertThrows(SolrServerException.class, () -> IRSolrStream.getMaxVersions(down));
    // A start position for one shard given two.
    assertThrows(Exception.class, () -> new IRSolrStream(both, start(0), null));
  }

  @Test
  public void exhaustedShardPausesThenHandsOutNewDocs() throws Exception {
    add(s1, "a1");
    IRSolrStream stream = new IRSolrStream(new String[]{s1}, start(0), null).setMaxQTimeMs(1000);
    assertEquals("a1", stream.getNext().get("docKey"));
    add(s1, "a2");
    assertNull(stream.getNext());
    // The test expects a2, added after s1 ran dry, to be withheld at first and then handed out
    // once more than the 1000 ms set by setMaxQTimeMs have passed.
    Thread.sleep(1100);
    assertEquals("a2", stream.getNext().get("docKey"));
  }
}
