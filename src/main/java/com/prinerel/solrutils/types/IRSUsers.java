/*
 * Maps user profile records between Solr documents and a flat object, and sends batches of them to
 * Solr. Reading goes through the SolrDocument constructor, which copies each stored field into a
 * public field. Writing goes the other way through convertToSolrDocument. indexSolr drives the
 * write path: it converts every object, records its docKey for the log, and sends the whole batch
 * in one add call on the IRSolrServer's client.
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

public class IRSUsers {
	final static Logger LOG = LoggerFactory.getLogger(IRSUsers.class);

	/**
	 * Set only by the SolrDocument constructor. convertToSolrDocument does not copy it into the
	 * outgoing document.
	 */
	public long _version_;

	public String sourceId;
	public String userId;
	public String userName;
	public String name;
	public String firstName;
	public String lastName;
	public Integer age;
	public Integer minAge;
	public Integer maxAge;

	public String gender;
	public String bio;
	public String userLocation;
	public String country;
	public String state;
	public String city;
	public String timeZone;

	public String profilePicUrl;
	public Long friendCnt;
	public Long followersCnt;
	public Long followingCnt;
	public Long statusCnt;
	public Long listedCnt;
	public Date userCreatedOn;
	public Date userUpdatedOn;

	public String collectionName;
	public String appId;
	public String docKey;
	public Date timestamp;

	public IRSUsers() {

	}

	/**
	 * Each value is cast straight to the field's type. A stored value of another type throws
	 * ClassCastException. A missing field leaves an object field null, but _version_ is unboxed
	 * from Long into a primitive long, so a document without it throws NullPointerException.
	 */
	public IRSUsers(SolrDocument solrDocument) {

		this._version_ = (Long) solrDocument.get("_version_");
		this.sourceId = (String) solrDocument.get("sourceId");
		this.userId = (String) solrDocument.get("userId");
		this.userName = (String) solrDocument.get("userName");
		this.name = (String) solrDocument.get("name");
		this.firstName = (String) solrDocument.get("firstName");
		this.lastName = (String) solrDocument.get("lastName");
		this.age = (Integer) solrDocument.get("age");
		this.minAge = (Integer) solrDocument.get("minAge");
		this.maxAge = (Integer) solrDocument.get("maxAge");

		this.gender = (String) solrDocument.get("gender");
		this.bio = (String) solrDocument.get("bio");
		this.userLocation = (String) solrDocument.get("userLocation");
		this.country = (String) solrDocument.get("country");
		this.state = (String) solrDocument.get("state");
		this.city = (String) solrDocument.get("city");
		this.timeZone = (String) solrDocument.get("timeZone");

		this.profilePicUrl = (String) solrDocument.get("profilePicUrl");
		this.friendCnt = (Long) solrDocument.get("friendCnt");
		this.followersCnt = (Long) solrDocument.get("followersCnt");
		this.followingCnt = (Long) solrDocument.get("followingCnt");
		this.statusCnt = (Long) solrDocument.get("statusCnt");
		this.listedCnt = (Long) solrDocument.get("listedCnt");
		this.userCreatedOn = (Date) solrDocument.get("userCreatedOn");
		this.userUpdatedOn = (Date) solrDocument.get("userUpdatedOn");

		this.collectionName = (String) solrDocument.get("collectionName");
		this.appId = (String) solrDocument.get("appId");
		this.docKey = (String) solrDocument.get("docKey");
		this.timestamp = (Date) solrDocument.get("timestamp");
	}

	/**
	 * Builds a new input document holding every field except _version_. The field names match the
	 * keys read by the SolrDocument constructor, so the fields that both sides cover round-trip.
	 * Null fields are passed to addField as they are, with no skipping.
	 */
	public SolrInputDocument convertToSolrDocument() {
		SolrInputDocument doc = new SolrInputDocument();
		doc.addField("sourceId", this.sourceId);
		doc.addField("userId", this.userId);
		doc.addField("userName", this.userName);
		doc.addField("name", this.name);
		doc.addField("firstName", this.firstName);
		doc.addField("lastName", this.lastName);
		doc.addField("age", this.age);
		doc.addField("minAge", this.minAge);
		doc.addField("maxAge", this.maxAge);

		doc.addField("gender", this.gender);
		doc.addField("bio", this.bio);
		doc.addField("userLocation", this.userLocation);
		doc.addField("country", this.country);
		doc.addField("state", this.state);
		doc.addField("city", this.city);
		doc.addField("timeZone", this.timeZone);

		doc.addField("profilePicUrl", this.profilePicUrl);
		doc.addField("friendCnt", this.friendCnt);
		doc.addField("followersCnt", this.followersCnt);
		doc.addField("followingCnt", this.followingCnt);
		doc.addField("statusCnt", this.statusCnt);
		doc.addField("listedCnt", this.listedCnt);
		doc.addField("userCreatedOn", this.userCreatedOn);
		doc.addField("userUpdatedOn", this.userUpdatedOn);

		doc.addField("collectionName", this.collectionName);
		doc.addField("appId", this.appId);
		doc.addField("docKey", this.docKey);
		doc.addField("timestamp", this.timestamp);

		return doc;
	}

	/**
	 * A null or empty list only logs and returns, without contacting the server. Otherwise every
	 * document goes out in a single add request. SolrServerException and IOException from that
	 * request propagate to the caller unchanged.
	 */
	public static void indexSolr(List<IRSUsers> docs, IRSolrServer solr)
			throws SolrServerException, IOException {
		if (docs == null || docs.size() == 0) {
			LOG.info("[USERS]No docs to index");
			return;
		}
		// Filled in the same order as sdocs, so the logged keys line up with the submitted
		// documents. The keys are used only in the success log message.
		List<String> docKeys = new ArrayList<String>();

		List<SolrInputDocument> sdocs = new ArrayList<SolrInputDocument>();
		for (IRSUsers doc : docs) {
			sdocs.add(doc.convertToSolrDocument());
			docKeys.add(doc.docKey);
		}

		LOG.info(String.format("[USERS]Indexing total: %d doc(s) in solr: %s",
				sdocs.size(), solr.getBaseURL()));
		UpdateResponse resp = solr.solr.add(sdocs);
		// A null response is logged as a warning rather than thrown, so the caller cannot tell
		// this case apart from success.
		if (resp == null) {
			LOG.warn("[USERS]Not indexing this time");
		} else {
			LOG.info(String
					.format("[USERS]Indexed: %d doc(s) in solr with docKey(s): %s resp: %s",
							sdocs.size(), docKeys.toString(), resp.toString()));
		}

	}
}
