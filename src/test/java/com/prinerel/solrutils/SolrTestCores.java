/*
 * Prepares empty cores on a local Solr for the tests and offers helpers that read docs back by
 * docKey.
 */
package com.prinerel.solrutils;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.common.SolrDocument;

/**
 * Cores of the Solr that solr.sh starts on localhost:8990, each reusing cmn's config.
 */
public class SolrTestCores {
  public static final String SOLR = "http://localhost:8990";

  /**
   * URL of the named core, created on first use, emptied.
   */
  public static String emptyCore(String name) throws Exception {
    HttpSolrServer admin = new HttpSolrServer(SOLR);
    // An empty status entry means no core of that name exists yet; a new core keeps its data in
    // its own data_ directory.
    if(CoreAdminRequest.getStatus(name, admin).getCoreStatus(name).size() == 0) {
      CoreAdminRequest.createCore(name, "cmn", admin, null, null, "data_" + name, null);
    }
    HttpSolrServer core = new HttpSolrServer(SOLR + "/" + name);
    core.deleteByQuery("*:*");
    core.commit();
    return SOLR + "/" + name;
  }

  public static SolrDocument get(String core, String docKey) throws Exception {
    // Returns the first doc matching docKey; when nothing matches, get(0) on the empty list
    // throws.
    return new IRSolrServer(core).solr.query(new SolrQuery("docKey:" + docKey)).getResults().get(0);
  }

  public static List<String> keys(List<SolrDocument> docs) {
    List<String> keys = new ArrayList<String>();
    for(SolrDocument doc : docs) {
      // Assumes every docKey is stored as a String.
      keys.add((String)doc.get("docKey"));
    }
    return keys;
  }
}
