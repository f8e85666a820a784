/*
 * Carries one site or post record between Solr and Java. The SolrDocument constructor reads each
 * named field into a public field, and convertToSolrDocument writes the same fields back under the
 * same names. A shared BMConfig is loaded once from config.properties when the class loads; a load
 * failure is only logged and leaves conf null.
 */
package com.prinerel.solrutils.types;

import com.prinerel.utils.BMConfig;
import com.prinerel.utils.Utility;

import java.io.Serializable;
import java.util.Date;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IRSCustomSite implements Serializable {
	
  private static final long serialVersionUID = 1L;
  static final Logger LOG = LoggerFactory.getLogger(IRSCustomSite.class);
  
  /**
   * Set by the static block below; it stays null if loading throws.
   */
  static BMConfig conf;
  static {
    try {
      conf = new BMConfig("config.properties");
    }catch(Exception ex) {
      LOG.error("Loading config: {}", Utility.stringifyException(ex));
    }
  }
  
  public Long segment;
  public String file_content;
  public String path, URL, type;
  public Long _version_;
  public Date timestamp;
  public String collectionName, siteName, description, city, state, country, a_contact_pers, phoneno, addrs, email, twitter_handle, facebook_handle, title;
  /**
   * Primitive, so the constructor needs siteId to be present in the document.
   */
  public int siteId;
  public Integer SiteListType, google_pagerank, alexa_pagerank ;
  public Date indexdate;
  public String docKey;	
  /**
   * Primitive, so the constructor unboxes isComment and a document without it throws
   * NullPointerException.
   */
  public boolean isComment;
  public String profilePic;
  public String username;
  public String parentDocKey;
  public Float rating;
  public Integer maxRating;
  public String postId;
	
  public IRSCustomSite() { }
	
  /**
   * Each cast must match the type Solr returned for that field, for example rating as Float and
   * segment as Long, otherwise it throws ClassCastException. Absent fields become null, except
   * isComment and siteId, which are unboxed into primitives and throw NullPointerException.
   */
  public IRSCustomSite(SolrDocument solrDocument) {
    this.rating 			= (Float) solrDocument.get("rating");
    this.maxRating		= (Integer) solrDocument.get("maxRating");
    this.parentDocKey	= (String) solrDocument.get("parentDocKey");
    this.profilePic		= (String) solrDocument.get("profilePic");
    this.username		= (String) solrDocument.get("username");
    this.docKey			= (String) solrDocument.get("docKey");
    this.isComment		= (Boolean) solrDocument.get("isComment");	
    this._version_		= (Long)solrDocument.get("_version_");
    this.file_content	= (String)solrDocument.get("file_content");
    this.path			= (String)solrDocument.get("path");
    this.segment		= (Long)solrDocument.get("segment");
    this.URL			= (String)solrDocument.get("URL");
    this.type			= (String)solrDocument.get("type");
    this.timestamp		= (Date)solrDocument.get("timestamp");
    this.collectionName = (String)solrDocument.get("collectionName");
    this.description	= (String)solrDocument.get("description");
    this.city			= (String)solrDocument.get("city");
    this.state			= (String)solrDocument.get("state");
    this.country		= (String)solrDocument.get("country");
    this.a_contact_pers	= (String)solrDocument.get("a_contact_pers");
    this.phoneno		= (String)solrDocument.get("phoneno");
    this.addrs			= (String)solrDocument.get("addrs");
    this.email			= (String)solrDocument.get("email");
    this.twitter_handle	= (String)solrDocument.get("twitter_handle");
    this.facebook_handle= (String)solrDocument.get("facebook_handle");
    this.siteName		= (String)solrDocument.get("siteName");
    this.siteId			= (Integer)solrDocument.get("siteId");
    this.SiteListType	= (Integer)solrDocument.get("SiteListType");
    this.google_pagerank= (Integer)solrDocument.get("google_pagerank");
    this.alexa_pagerank = (Integer)solrDocument.get("alexa_pagerank");
    this.indexdate		= (Date)solrDocument.get("indexdate");
    this.title			= (String)solrDocument.get("title");
    this.postId			= (String)solrDocument.get("postId");
	  
  }
	
  /**
   * Adds every field under the same name the constructor reads, so a read-modify-write round trip
   * keeps the same set of fields; isComment and siteId always carry a value because they are
   * primitives.
   */
  public SolrInputDocument convertToSolrDocument() {
    final SolrInputDocument doc = new SolrInputDocument();
    doc.addField("rating",  this.rating);
    doc.addField("maxRating", this.maxRating);
    doc.addField("parentDocKey", this.parentDocKey);
    doc.addField("docKey", this.docKey);
    doc.addField("isComment", this.isComment);
    doc.addField("profilePic", this.profilePic);
    doc.addField("username", this.username);
    doc.addField("segment",  this.segment);
    doc.addField("file_content",  this.file_content);
    doc.addField("path", this.path);
    doc.addField("URL", this.URL);
    doc.addField("type", this.type);
    // Solr treats a supplied positive _version_ as an optimistic-concurrency condition on the add,
    // so a copied value makes the add fail if the stored document has changed since it was read.
    doc.addField("_version_", this._version_);
    doc.addField("timestamp", this.timestamp);
    doc.addField("collectionName", this.collectionName);
    doc.addField("description", this.description);
    doc.addField("city", this.city);
    doc.addField("state", this.state);
    doc.addField("country", this.country);		
    doc.addField("a_contact_pers", this.a_contact_pers);		
    doc.addField("phoneno", this.phoneno);	
    doc.addField("addrs", this.addrs);	
    doc.addField("email", this.email);	
    doc.addField("twitter_handle", this.twitter_handle);	
    doc.addField("facebook_handle", this.facebook_handle);	
    doc.addField("siteName", this.siteName);	
    doc.addField("siteId", this.siteId);
    doc.addField("SiteListType", this.SiteListType);
    doc.addField("google_pagerank", this.google_pagerank);		
    doc.addField("alexa_pagerank", this.alexa_pagerank);	
    doc.addField("indexdate", this.indexdate);	
    doc.addField("title", this.title);	
    doc.addField("postId", this.postId);
		
    return doc;
  }
		
  /**
   * Only these seven fields have accessors; the rest are read and written directly.
   */
  public Long getSegment() {
    return this.segment;
  }
  public void setsegment(Long segment) {
    this.segment = segment;
  }
	
  public String getFileContent() {
    return this.file_content;
  }
  public void setFileContent(String file_content) {
    this.file_content = file_content;
  }
	
  public String getPath() {
    return this.path;
  }
  public void setPath(String path) {
    this.path = path;
  }
	
  public String getURL() {
    return this.URL;
  }
  public void setURL(String URL) {
    this.URL = URL;
  }
	
  public String getType() {
    return this.type;
  }
  public void setType(String type) {
    this.type = type;
  }
	
  /**
   * Exposes the _version_ field under the name version.
   */
  public Long getVersion() {
    return this._version_;
  }
  public void setVersion(Long _version_) {
    this._version_ = _version_;
  }
	
  public Date getTimeStamp() {
    return this.timestamp;
  }
  public void setTimeStamp(Date timestamp) {
    this.timestamp = timestamp;
  }
	
}
