/*
 * Reads one document's change lists for tags, message properties, campaigns and sentiment from a
 * Solr document into sets, together with its key and its creation and update dates.
 */
package com.prinerel.solrutils.types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import org.apache.solr.common.SolrDocument;

public class IRSTags {
  public String             docKey;
  public HashSet<String>    tagsAdded;
  public HashSet<String>    tagsDeleted;
  public HashSet<String>    msgpropsAdded;
  public HashSet<String>    msgpropsDeleted;
  public HashSet<String>    campaignsAdded;
  public HashSet<String>    campaignsDeleted;
  public HashSet<String>    sentimentAdded;
  public HashSet<String>    sentimentDeleted;
  
  public Date               updatedOn;
  public Date               createdOn;

  @SuppressWarnings("unchecked")
  public IRSTags(SolrDocument doc) {
    Object obj;
    
    docKey = ((String)doc.getFieldValue("docKey")).trim();
    
    obj = doc.getFieldValue("tagsAdded");
    if(obj != null) {
      tagsAdded = new HashSet<String>((Collection<String>)obj);
    }
    obj = doc.getFieldValue("tagsDeleted");
    if(obj != null) {
      tagsDeleted = new HashSet<String>((Collection<String>)obj);
    }
    obj = doc.getFieldValue("msgpropsAdded");
    if(obj != null) {
      msgpropsAdded = new HashSet<String>((Collection<String>)obj);
    }
    obj = doc.getFieldValue("msgpropsDeleted");
    if(obj != null) {
      msgpropsDeleted = new HashSet<String>((Collection<String>)obj);
    }
    obj = doc.getFieldValue("campaignsAdded");
    if(obj != null) {
      campaignsAdded = new HashSet<String>((Collection<String>)(obj));
    }
    obj = doc.getFieldValue("campaignsDeleted");
    if(obj != null) {
      campaignsDeleted = new HashSet<String>((Collection<String>)(obj));
    }
    obj = doc.getFieldValue("sentimentAdded");
    if(obj != null) {
      // The sentiment fields are cast to ArrayList rather than Collection, so any other collection
      // type stored here throws ClassCastException.
      sentimentAdded = new HashSet<String>((ArrayList<String>)obj);
    }
    obj = doc.getFieldValue("sentimentDeleted");
    if(obj != null) {
      sentimentDeleted = new HashSet<String>((ArrayList<String>)obj);
    }
  
    // Cast without checks; absent dates become null.
    createdOn = (Date)doc.getFieldValue("createdOn");
    updatedOn = (Date)doc.getFieldValue("updatedOn");
  }
}
