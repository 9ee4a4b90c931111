/*
 * Builds one result page. addResult appends id/text entries in call order, and setPagination sets
 * the single more flag of the nested Pagination, which starts false.
 */
package kos.dc.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a data store query, in the JSON form that Select2 reads:
 * {"results":[{"id":..,"text":..}],"pagination":{"more":..}}.
 */
public class DataStoreResults {

  private List<Entry> results = new ArrayList<>();
  @JsonProperty
  private Pagination pagination = new Pagination();

  public List<Entry> getResults() {
    return results;
  }

  public Pagination getPagination() {
    return pagination;
  }

  /**
   * @param more whether further pages follow
   */
  @JsonIgnore
  public void setPagination(boolean more) {
    // Changes the existing Pagination rather than replacing it, so the object returned by
    // getPagination sees the change.
    pagination.more = more;
  }

  public void addResult(int id, String text) {
    Entry e = new Entry();
    e.id = id;
    e.text = text;
    results.add(e);
  }

  public static class Entry {
    private int id;
    private String text;

    public int getId() {
      return id;
    }

    public String getText() {
      return text;
    }
  }

  public static class Pagination {
    private boolean more;

    public boolean isMore() {
      return more;
    }
  }
}
