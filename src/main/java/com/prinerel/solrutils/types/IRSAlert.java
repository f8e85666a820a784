/*
 * Holds one alert record and converts it to and from a Solr document whose fields have the same
 * names. It also adds a batch of alerts to a Solr core in a single request.
 */
package com.prinerel.solrutils.types;

import com.prinerel.solrutils.IRSolrServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IRSAlert {
  static final Logger LOG = LoggerFactory.getLogger(IRSAlert.class);
  
  public String   docKey;
  public String   docId;
  public Integer  alertId;
  public Date     createdOn;
  public Date     updatedOn;
  
  public IRSAlert() { }
  
  /**
   * Each cast needs the stored field to have that exact type, otherwise it throws
   * ClassCastException; absent fields become null.
   */
  public IRSAlert(SolrDocument solrDocument) {
    docKey = (String)solrDocument.get("docKey");
    docId = (String)solrDocument.get("docId");
    alertId = (Integer)solrDocument.get("alertId");
    createdOn = (Date)solrDocument.get("createdOn");
    updatedOn = (Date)solrDocument.get("updatedOn");
  }
  
  /**
   * For example, docId "d7" with alertId 3 gives "d7_alert_3".
   */
  public static String generateDocKey(String docId, int alertId) {
    return docId + "_alert_" + alertId;
  }
  
  public SolrInputDocument convertToSolrDocument() {
    SolrInputDocument doc = new SolrInputDocument();
    doc.addField("docKey", docKey);
    doc.addField("docId", docId);
    doc.addField("alertId", alertId);
    doc.addField("createdOn", createdOn);
    doc.addField("updatedOn", updatedOn);
    return doc;
  }
  
  /**
   * Converts every alert and sends them all in one add call; nothing is committed here, and a null
   * or empty list sends nothing.
   */
  public static void indexSolr(List<IRSAlert> docs,
      IRSolrServer solr) throws SolrServerException, IOException {
    if(docs == null || docs.size() == 0) {
      LOG.info("No docs to index");
      return;
    }
    
    List<String> docKeys = new ArrayList<String>();
    
    List<SolrInputDocument> sdocs = new ArrayList<SolrInputDocument>();
    for(IRSAlert doc : docs) {
      sdocs.add(doc.convertToSolrDocument());
      docKeys.add(doc.docKey);
    }
    
    LOG.info(String.format("Indexing total: %d doc(s) in solr: %s", sdocs.size(), solr.getBaseURL()));
    UpdateResponse resp = solr.solr.add(sdocs);
    if(resp == null) {
      LOG.warn("Not indexing this time");
    }else {    
      LOG.info(String.format("Indexed: %d docs in solr docKeys: %s resp: %s", sdocs.size(), 
          docKeys.toString(), resp.toString()));
    }
  }
}
