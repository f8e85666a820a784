/*
 * Sends a single partial-update document to Solr and commits it, printing the Solr error message
 * before rethrowing. Each field value is a map keyed by an update modifier, which Solr applies as
 * an atomic update to an existing document rather than a full replacement.
 */
package com.prinerel.solrutils.test;

import com.prinerel.solrutils.IRSolrServer;

import java.util.HashMap;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

public class TestUpdate {
  /**
   * Runs only testUpdate, against the URL returned by getSolrServer.
   */
  public static void main(String args[]) throws Exception {
    TestUpdate test = new TestUpdate();
    test.testUpdate();
  }
  public SolrServer getSolrServer() throws Exception {
    // The solr.url system property overrides the default core URL.
    String url  = System.getProperty("solr.url", "http://solr-host.example:8080/solr/cmn/");
    HttpSolrServer s = new HttpSolrServer(url);
    s.setParser(new XMLResponseParser());
    s.setConnectionTimeout(15000);
    s.setDefaultMaxConnectionsPerHost(100);
    s.setMaxTotalConnections(100);
    return s;
  }
  
  @Test
  public void testTimeout() throws Exception {
    SolrServer server = (new IRSolrServer("http://localhost:8990")).solr;
     
    SolrInputDocument doc = new SolrInputDocument();
    doc.addField("docKey", "dk_201");
    
    // A map-valued field is an atomic-update instruction: the key names the operation and the
    // value is its argument.
    HashMap<String, Object> ts = new HashMap<String, Object>();
    ts.put("incr", null);
    
    doc.addField("timestamp", ts);
    
    HashMap<String, Object> msg = new HashMap<String, Object>();
    msg.put("set", "hello world");
    doc.addField("message", msg);
    
    try {
      server.add(doc);
      server.commit();
    }catch(SolrException se) {
      System.out.println(se.getMessage());
      throw se;
    }
  }
  
  public void testUpdate() throws Exception {
    SolrServer server = getSolrServer();
   
    SolrInputDocument doc = new SolrInputDocument();
    doc.addField("docKey", "dk_201");
    
    HashMap<String, Object> ts = new HashMap<String, Object>();
    ts.put("incr", null);
    
    doc.addField("timestamp", ts);
    
    HashMap<String, Object> msg = new HashMap<String, Object>();
    msg.put("set", "hello world");
    doc.addField("message", msg);
    
    try {
      server.add(doc);
      server.commit();
    }catch(SolrException se) {
      System.out.println(se.getMessage());
      throw se;
    }
  }
}
