/*
 * Empties the cmn core, runs TestUpdate.testTimeout, and then checks that doc dk_201 carries the
 * message hello world.
 */
package com.prinerel.solrutils.test;

import static com.prinerel.solrutils.SolrTestCores.emptyCore;
import static com.prinerel.solrutils.SolrTestCores.get;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TestUpdateTest {
  @Test
  public void testTimeoutSetsMessage() throws Exception {
    String cmn = emptyCore("cmn");
    new TestUpdate().testTimeout();
    assertEquals("hello world", get(cmn, "dk_201").get("message"));
  }
}
