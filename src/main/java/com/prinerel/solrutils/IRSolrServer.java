package com.prinerel.solrutils;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * Client of one Solr core, given by its URL. Responses come in javabin, which keeps every
 * multi-valued field a list even when it holds one value, as IRSTags expects.
 */
public class IRSolrServer {
  public HttpSolrServer solr;

  public IRSolrServer(String url) {
    solr = new HttpSolrServer(url);
    solr.setConnectionTimeout(15000);
    solr.setDefaultMaxConnectionsPerHost(100);
    solr.setMaxTotalConnections(100);
  }

  public IRSolrServer setReadTimeoutMs(int readTimeoutMs) {
    solr.setSoTimeout(readTimeoutMs);
    return this;
  }

  public String getBaseURL() {
    return solr.getBaseURL();
  }

  /**
   * The doc matching q with the highest _version_, or null when none matches.
   */
  public SolrDocument getMaxVersionDoc(String q) throws SolrServerException {
    return getVersionDoc(q, SolrQuery.ORDER.desc, 0);
  }

  /**
   * The nth doc (from 1) matching q in ascending _version_ order, or null when fewer match.
   */
  public SolrDocument getNthVersionDoc(String q, Integer nth) throws SolrServerException {
    return getVersionDoc(q, SolrQuery.ORDER.asc, nth - 1);
  }

  SolrDocument getVersionDoc(String q, SolrQuery.ORDER order, int start)
      throws SolrServerException {
    SolrQuery qry = new SolrQuery(q).addSort("_version_", order).setStart(start).setRows(1);
    // This core alone, as IRSolrStream.fillDocs asks.
    qry.setDistrib(false);
    SolrDocumentList docs = solr.query(qry).getResults();
    return docs.isEmpty() ? null : docs.get(0);
  }
}
