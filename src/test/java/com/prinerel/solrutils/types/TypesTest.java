/*
 * Round-trips each record type through the emptied cmn core: a record is filled by reflection,
 * indexed, committed, read back by docKey and compared field by field. It also checks IRSTags
 * built from a hand-made stored doc, and that indexing an empty or null list works with no
 * reachable server.
 */
package com.prinerel.solrutils.types;

import static com.prinerel.solrutils.SolrTestCores.emptyCore;
import static com.prinerel.solrutils.SolrTestCores.get;
import static org.junit.Assert.assertEquals;

import com.prinerel.solrutils.IRSolrServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.apache.solr.common.SolrInputDocument;
import org.junit.Before;
import org.junit.Test;

public class TypesTest {
  String core;
  IRSolrServer solr;

  @Before
  public void emptyCmn() throws Exception {
    core = emptyCore("cmn");
    solr = new IRSolrServer(core);
  }

  /**
   * Every public member a value of its type, named after it; _version_ stays unset.
   */
  static <T> T filled(T record) throws Exception {
    long n = 1;
    for(Field f : record.getClass().getFields()) {
      Class<?> t = f.getType();
      // n grows for every public field, skipped ones included, so each field gets its own number:
      // the field seen first gets n = 2, which becomes 2000 ms as a Date or 2.5 as a Float.
      n++;
      if(Modifier.isStatic(f.getModifiers()) || f.getName().equals("_version_")) {
        continue;
      }
      f.set(record, t == String.class ? f.getName() + "-v" : t == Date.class ? new Date(n * 1000)
          : t == Long.class ? n : t == Float.class ? n + 0.5f
          : t == Boolean.TYPE ? true : (Object)(int)n);
    }
    return record;
  }

  static void assertSameFields(Object expected, Object actual) throws Exception {
    for(Field f : expected.getClass().getFields()) {
      // _version_ is skipped because filled leaves it unset and Solr assigns it on indexing.
      if(!f.getName().equals("_version_")) {
        assertEquals(f.getName(), f.get(expected), f.get(actual));
      }
    }
  }

  @Test
  public void alertRoundTrip() throws Exception {
    assertEquals("d1_alert_7", IRSAlert.generateDocKey("d1", 7));
    IRSAlert alert = filled(new IRSAlert());
    IRSAlert.indexSolr(Arrays.asList(alert), solr);
    // Commit before get, which queries the core and needs the doc to be searchable.
    solr.solr.commit();
    assertSameFields(alert, new IRSAlert(get(core, alert.docKey)));
  }

  @Test
  public void usersRoundTrip() throws Exception {
    IRSUsers user = filled(new IRSUsers());
    IRSUsers.indexSolr(Arrays.asList(user), solr);
    solr.solr.commit();
    IRSUsers back = new IRSUsers(get(core, user.docKey));
    assertSameFields(user, back);
    // _version_ is checked separately: the record must carry the value that Solr stored.
    assertEquals(get(core, user.docKey).get("_version_"), back._version_);
  }

  @Test
  public void customSiteRoundTrip() throws Exception {
    IRSCustomSite site = filled(new IRSCustomSite());
    solr.solr.add(site.convertToSolrDocument());
    solr.solr.commit();
    assertSameFields(site, new IRSCustomSite(get(core, site.docKey)));
  }

  @Test
  public void tagsFromStoredDoc() throws Exception {
    SolrInputDocument doc = new SolrInputDocument();
    doc.addField("docKey", "t1");
    // Two equal values must collapse into a set of one, matching the single value every other
    // field holds.
    doc.addField("tagsAdded", Arrays.asList("tagsAdded", "tagsAdded"));
    for(String name : new String[]{"tagsDeleted", "msgpropsAdded", "msgpropsDeleted",
        "campaignsAdded", "campaignsDeleted", "sentimentAdded", "sentimentDeleted"}) {
      doc.addField(name, name);
    }
    doc.addField("createdOn", new Date(1000));
    solr.solr.add(doc);
    solr.solr.commit();
    IRSTags tags = new IRSTags(get(core, "t1"));
    for(Field f : IRSTags.class.getFields()) {
      // Each HashSet field is expected to hold just its own name, since the stored doc was built
      // that way.
      if(f.getType() == HashSet.class) {
        assertEquals(Collections.singleton(f.getName()), f.get(tags));
      }
    }
    assertEquals(new Date(1000), tags.createdOn);
  }

  @Test
  public void emptyListSendsNothing() throws Exception {
    // Nothing listens on port 1, so the test passes only if neither call sends a request.
    IRSolrServer down = new IRSolrServer("http://localhost:1/solr");
    IRSAlert.indexSolr(new ArrayList<IRSAlert>(), down);
    IRSUsers.indexSolr(null, down);
  }
}
