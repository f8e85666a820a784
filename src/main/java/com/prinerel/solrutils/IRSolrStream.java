/*
 * Streams documents out of several Solr shards in _version_ order, starting from a base64
 * checkpoint that holds one version per shard and reporting a new one as it goes. Each shard is a
 * row of replica core URLs. fillDocs loads the next chunk of a shard's version range into cache.
 * getNext then picks one cached document across the shards, either by earliest or latest
 * sortDateField value or in round robin, and advances that shard's offset and lastVersions.
 * getLastId encodes lastVersions so a later stream can resume where this one stopped, and the
 * static helpers build starting checkpoints from the highest, or nth, matching _version_ per
 * shard.
 */
package com.prinerel.solrutils;

import com.prinerel.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IRSolrStream {
  
  static final Logger LOG = LoggerFactory.getLogger(IRSolrStream.class);
  /**
   * One row per shard, holding replica core URLs that are tried in order; the row index is the
   * shard id used by every per-shard array.
   */
  public String[][]     cores;
  /**
   * Per shard, the last _version_ fetched into cache; the next fillDocs query starts just past it.
   */
  public long[]         versions;
  public boolean        ascending     = true;
  public int            queryChunkSize= 200;
  public String         query         = "*:*";
  public String         sortDateField = null;  // all sub-shards should be time sync'ed, reasonably
  public long           maxQTimeMs    = 10000; // milli second
  
  /**
   * Optional per-shard bound on the version range, decoded by setUpto; when it is null the range
   * stays open with *.
   */
  public long[]         upto          = null;

  public int            readTimeoutMs = 5*60*1000;
  
  // private
  SolrDocumentList[]    cache;
  /**
   * Per shard, when it was last queried or last failed; fillDocs will not query that shard again
   * within maxQTimeMs of this time.
   */
  Date[]                lastQueried;
  int[]                 offsets;
  /**
   * Per shard, the _version_ of the last document handed out by getNext, which lags behind
   * versions while cached documents remain unread; getLastId encodes this array.
   */
  long[]                lastVersions; 
  /**
   * Per shard, the hit count from the latest fillDocs query, so it covers only the range that
   * remained at that time.
   */
  long[]                numFound; 
  
  /**
   * Sizes the per-shard state to cores.length and requires the decoded checkpoint to hold exactly
   * one version per shard.
   */
  void init() throws Exception {
    cache         = new SolrDocumentList[cores.length];
    lastQueried   = new Date[cores.length];
    offsets       = new int[cores.length];
    numFound      = new long[cores.length];
    
    if(versions.length != cores.length) {
      throw new Exception("Assertion failed: versions.length != cores.length");
    }
  }
  
  /**
   * Wraps each core URL as a shard with a single replica.
   */
  public IRSolrStream(String cores[], String startFrom, String sortDateField) throws Exception {
    this.cores = new String[cores.length][];
    for(int i = 0; i < cores.length; i++) {
      this.cores[i] = new String[]{cores[i]};
    }
    
    // Decoded twice so that versions and lastVersions are separate arrays that advance
    // independently.
    versions      = Utility.base64DecodeLongArr(startFrom);
    lastVersions  = Utility.base64DecodeLongArr(startFrom);
    this.sortDateField = sortDateField;
    
    init();
  }
  
  public IRSolrStream(String cores[][], String startFrom, String sortDateField) throws Exception {
    this.cores          = cores;
    versions            = Utility.base64DecodeLongArr(startFrom);
    lastVersions        = Utility.base64DecodeLongArr(startFrom);
    this.sortDateField  = sortDateField;
    
    init();
  } 

  public IRSolrStream setDescending() {
    this.ascending = false;
    return this;
  }
  
  public IRSolrStream setQueryChunkSize(int size) {
    queryChunkSize = size;
    return this;
  }
  
  public IRSolrStream setQuery(String q) {
    query = q;
    return this;
  }
  
  public IRSolrStream setMaxQTimeMs(long time) {
    maxQTimeMs = time;
    return this;
  }
  
  public IRSolrStream setUpto(String upto) throws Exception {
    if(upto != null) {
      this.upto = Utility.base64DecodeLongArr(upto);
    }
    return this;
  }
  
  public IRSolrStream setReadTimeoutMs(int readTimeoutMs) {
    this.readTimeoutMs = readTimeoutMs;
    return this;
  }
  
  public String getLastId() throws Exception {
    return Utility.base64EncodeStr(lastVersions);
  }
  
  public long getTotalNumFound() {
    long total = 0;
    for(int i = 0; i < numFound.length; i++) {
      total += numFound[i];
    }
    return total;
  }
  
  /**
   * Shard index where the next round-robin pick starts; it moves on by one after each returned
   * document.
   */
  int rrIndex = 0;
  /**
   * Refills any exhausted shard cache it visits, then picks one document. With sortDateField it
   * takes the earliest timestamp when ascending and the latest when descending, and a tie keeps
   * the lower shard. In round robin it takes the first shard at or after rrIndex that has a cached
   * document, otherwise the last such shard before it. Example: with 3 shards, rrIndex 1 and shard
   * 1 empty, shard 0 is picked first, then replaced by shard 2, and the loop stops. Returns null
   * when no shard has a document.
   */
  public SolrDocument getNext() throws Exception {
    Date timestamp = null;
    SolrDocument doc = null;
    
    int shardId = -1;
    for(int s = 0; s < cores.length; s++) {
      SolrDocumentList docs = cache[s];
      if(docs == null || offsets[s] >= docs.size()) {
        fillDocs(s);
        docs = cache[s];
      }
      
      if(docs == null || docs.size() == 0 || offsets[s] >= docs.size()) {
        continue;
      }else {
        SolrDocument tmpDoc = docs.get(offsets[s]);
        if(sortDateField != null) {
          Date tmpTs = (Date)tmpDoc.getFieldValue(sortDateField);
          // The sign flips the comparison, so a candidate replaces the current pick only if it is
          // earlier (ascending) or later (descending).
          int sign = ascending ? 1 : -1;
          if(timestamp == null || sign*timestamp.compareTo(tmpTs) > 0) {
            doc = tmpDoc;
            timestamp = tmpTs;
            shardId = s;
          }
        }else {
          // doing round robin
          doc = tmpDoc;
          shardId = s;
          if(s >= rrIndex) break;
        }
      }
    }
    
    if(doc == null) return null;
    
    // The document is skipped by advancing the offset, but null is still returned, so getNext(int)
    // stops collecting at this point.
    if(!doc.containsKey("_version_") || doc.getFieldValue("_version_") == null) {
      LOG.error("Unexpected:: _version_ not found, skipping doc");
      offsets[shardId]++;
      return null;
    }
    
    // Records the returned position before moving past it, so getLastId covers only documents
    // already returned.
    lastVersions[shardId] = (Long)doc.getFieldValue("_version_");
    ++offsets[shardId];

    rrIndex = (rrIndex + 1) % cores.length;
    
    return doc;
  }
  
  /**
   * Collects up to size documents and returns fewer as soon as getNext yields null.
   */
  public List<SolrDocument> getNext(int size) throws Exception {
    List<SolrDocument> lst = new ArrayList<SolrDocument>();
    for(int i = 0; i < size; i++) {
      SolrDocument doc = getNext();
      if(doc == null) {
        return lst;
      }
      lst.add(doc);
    }
    return lst;
  }
  
  /**
   * Replaces the shard's cache with the next queryChunkSize documents in its version range, trying
   * replicas in order until one answers. Within maxQTimeMs of the last attempt it returns at once
   * and leaves the exhausted cache in place, so getNext skips that shard.
   */
  void fillDocs(int shardId) throws Exception {
    if(lastQueried[shardId] != null && (
        lastQueried[shardId].getTime() + maxQTimeMs) > (new Date()).getTime()) {
      LOG.info("Not querying shard: {} for sometime...", shardId);
      return;
    }
    LOG.info("Filling new docs in cache");
    // Cleared before querying, so a failure on every replica leaves the shard with no cache
    // instead of already-read documents.
    offsets[shardId]  = 0;
    cache[shardId]    = null;
    
    SolrQuery.ORDER order;
    String from, to;
    
    // Ascending with versions[s] = 100 and no upto gives _version_:[101 TO *]; descending gives [*
    // TO 99]. Either way the last fetched version is excluded.
    if(ascending) {
      order = SolrQuery.ORDER.asc;
      from = Long.toString(versions[shardId] + 1);
      to = upto == null ? "*" : (upto[shardId] + "");
    }else {
      order = SolrQuery.ORDER.desc;
      from = upto == null ? "*" : (upto[shardId] + "");
      to = Long.toString(versions[shardId] - 1);
    }
    
    for(int c = 0; c < cores[shardId].length; c++) {
      try {
        IRSolrServer s = (new IRSolrServer(cores[shardId][c])).setReadTimeoutMs(readTimeoutMs);
        SolrQuery qry = (new SolrQuery(
              String.format("((%s) AND _version_:[%s TO %s])", query, from, to))).
              addSort("_version_", order).setRows(queryChunkSize);
        // Sends the query to this core alone instead of fanning it out across the collection.
        qry.setDistrib(false);
        LOG.info("Running: {}/select?{}", cores[shardId][c], qry.toString());
        LOG.info("From: [ {} - {} ]", from, to);
        QueryResponse resp = s.solr.query(qry, SolrRequest.METHOD.POST);
        SolrDocumentList docs = resp.getResults();
        cache[shardId] = docs;
        numFound[shardId] = resp.getResults().getNumFound();
        // Moves the range start to the last fetched version; an empty result leaves it unchanged,
        // so the same range is queried again once maxQTimeMs has passed.
        if(docs.size() > 0) {
          long nextVersion = (Long)docs.get(docs.size()-1).getFieldValue("_version_");
          versions[shardId] = nextVersion;
        }
        lastQueried[shardId] = new Date();
        break;
      }catch(Exception ex) {
        LOG.warn("Failed to get data from: {}", cores[shardId][c]);
        // Only the last replica's failure propagates, and lastQueried is stamped first so the
        // shard is not retried until maxQTimeMs has passed.
        if(c == (cores[shardId].length - 1)) {
          lastQueried[shardId] = new Date();
          throw ex;
        }
      }
    }
  }
  
  /**
   * Result of the checkpoint helpers: the encoded per-shard versions, a timestamp taken from the
   * documents found, and whether every shard came back empty.
   */
  public static class LastDocInfo {
    public String versions;
    public Date timestamp;
    public boolean nodocsfound = false;
  }
  
  public static LastDocInfo getMaxVersions(String[][] cores) throws Exception {
    return getVersionsFromTs(cores, null);
  }
  
  /**
   * Builds a startFrom checkpoint. For each shard it takes the highest matching _version_; with
   * nth it takes the nth document at or above startVersions, falling back to the highest after a
   * 500 ms pause when none is found. A shard with no match gets 0, and if every replica of a shard
   * throws, the last exception is rethrown. The timestamp comes from the last shard handled, and
   * nodocsfound stays true only if no shard matched.
   */
  public static LastDocInfo getVersionsFromQuery(String[][] cores, String qry,
                String startVersions, 
                Integer nth) throws Exception {
    LOG.info("Finding base64 encoded _version_s");
    long[] startV = null;
    if(startVersions != null) {
      startV = Utility.base64DecodeLongArr(startVersions);
    }
    
    LastDocInfo info = new LastDocInfo();
    
    long[] versions = new long[cores.length];
    /* assume no docs have been found */
    info.nodocsfound = true;
    Exception lastEx = null;
    for(int i = 0; i < cores.length; i++) {
      // -1 marks a shard for which no replica has answered yet.
      versions[i] = -1;
      for(int j = 0; j < cores[i].length; j++) {
        String core = cores[i][j];
        try {
          IRSolrServer    solr = new IRSolrServer(core);
          SolrDocument lastDoc;
          if(nth == null) {
            lastDoc = solr.getMaxVersionDoc(qry);
          }else {
            String qryTmp = qry;
            if(startV != null) {
              long startVersion = startV[i];
              qryTmp = String.format("((%s) AND _version_:[%d TO *])", qry, startVersion);
            }
            lastDoc = solr.getNthVersionDoc(qryTmp, nth);
            
            if(lastDoc == null) {
              LOG.info("Using q= {}", qryTmp);
              Thread.sleep(500);
              lastDoc = solr.getMaxVersionDoc(qryTmp);
            }
          }
          
          if(lastDoc != null) {
            versions[i] = (Long)(lastDoc.getFieldValue("_version_"));  
            info.timestamp = (Date)lastDoc.getFieldValue("timestamp");
            info.nodocsfound = false;
          }else {
            LOG.info("LastDoc not found");
            versions[i] = 0L;
            info.timestamp = new Date();
          }
          
          // Stops at the first replica that answers, even when it found no match.
          break;
        }catch(Exception ex) {
          LOG.warn("While finding max version: {}", Utility.stringifyException(ex));
          lastEx = ex;
        }
      }
      if(versions[i] == -1) {
        LOG.warn("Max Version couldn't be found for shard" + (i+1));
        throw lastEx;
      }
    }
  
    info.versions = Utility.base64EncodeStr(versions);
    
    LOG.info("Found base64 encoded _version_s as: {}", 
        Arrays.toString(Utility.base64DecodeLongArr(info.versions)));
    
    return info;
  }
  
  /**
   * A null ts yields the highest version overall; otherwise it yields the highest among documents
   * timestamped at or before ts.
   */
  public static LastDocInfo getVersionsFromTs(String[][] cores, Date ts) throws Exception {
    String qry;
    if(ts == null) {
      qry = "*:*";
    }else {
      qry =  String.format("timestamp:[* TO %s]", Utility.toSolrDate(ts));
    }
    
    return getVersionsFromQuery(cores, qry, null, null);
  }
  
}
