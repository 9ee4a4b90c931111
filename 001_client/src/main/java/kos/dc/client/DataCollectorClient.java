/*
 * Implements the DataCollector service interface over HTTP against the base URL in host. Each
 * lookup builds a GET request with newGetBuilder, which adds the token header, and most also add a
 * DC-User header from the principal. getData sends the request, turns 403 and other non-200
 * statuses into exceptions, and unmarshals the XML body through JAXB into one of the nested
 * Response wrappers; an error element in that wrapper becomes a DataCollectorException. Answers
 * are sent as XML POST bodies by sendAnswer, and queryDataStore maps a JSON body with Jackson.
 * Instances come from the nested Builder, which sets the shared host, token and HttpClient once.
 */
package kos.dc.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import kos.dc.client.model.Answer;
import kos.dc.client.model.Context;
import kos.dc.client.model.ContextID;
import kos.dc.client.model.DataStoreResults;
import kos.dc.client.model.Question;
import kos.dc.client.model.QuestionBase;
import kos.dc.client.results.Result;
import kos.dc.client.results.ValidationResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Der Client für einen DataCollector.
 */
public class DataCollectorClient implements DataCollectorService {

  /**
   * Only newGetBuilder logs, writing each request URL at INFO level.
   */
  private Logger logger = Logger.getLogger(DataCollectorClient.class.getName());

  /**
   * Endpoint paths such as "/contexts" are appended directly to this value, so it is used without
   * any separator handling.
   */
  private String host;
  /**
   * One HttpClient, created in Builder.build, serves every request this instance sends.
   */
  private HttpClient client;
  /**
   * Sent as the "token" header on every GET and POST; Builder defaults it to an empty string.
   */
  private String token;

  /**
   * The URL of the DataCollector to which we are sending requests
   */
  public String getHost() {
    return host;
  }

  /**
   * HttpRequest.Builder defaults to GET, so every request built here is a GET. A string the URI
   * constructor rejects, for example one with an unencoded space, ends up wrapped in a
   * RuntimeException.
   */
  private HttpRequest.Builder newGetBuilder(String uri) {
    logger.info("new builder with: " + uri);
    try {
      return HttpRequest.newBuilder().uri(new URI(uri))
          .header("token", token);
    } catch (Exception e) {
      throw new RuntimeException("Konnte GetBuilder nicht erstellen!", e);
    }
  }

  @Override
  public String getServiceImpl() {
    // No DC-User header is sent and there is no try block; the body comes back raw because getData
    // skips XML parsing for String.class.
    HttpRequest.Builder builder = newGetBuilder(host + "/serviceImpl");
    return getData(builder.build(), String.class);
  }

  @Override
  public List<Context> findContexts(Principal principal) {
    // A null principal fails at getName with a NullPointerException, which the generic catch wraps
    // in a RuntimeException.
    try {
      HttpRequest.Builder builder = newGetBuilder(host + "/contexts")
          .header("DC-User", principal.getName());
      return getData(builder.build(), ContextResponse.class).getContexts();
    } catch (DataCollectorException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Konnte Anfrage nicht ausführen!", e);
    }
  }

  @Override
  public Question findQuestion(Principal principal, int questionId) {
    try {
      String url = host + "/question?id=" + questionId;
      HttpRequest.Builder builder = newGetBuilder(url)
          .header("DC-User", principal.getName());
      List<Question> res = getData(builder.build(), QuestionResponse.class).getQuestions();
      // The question arrives inside a list. An empty list yields null, and any entries after the
      // first are ignored.
      return res.size() > 0 ? res.get(0) : null;
    } catch (DataCollectorException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Konnte Anfrage nicht ausführen!", e);
    }
  }

  @Override
  public List<QuestionBase> findQuestions(Principal principal, ContextID id) {
    try {
      String url = host + "/questions";
      // With a null id no query string is added and the server gets no context filter. The type is
      // URL-encoded, for example "a b" becomes "a+b", while the id is appended as it is.
      if(id != null) {
        url += "?ctx.type=" + URLEncoder.encode(String.valueOf(id.getType()), StandardCharsets.UTF_8);
        url += "&ctx.id=" + id.getId();
      }
      HttpRequest.Builder builder = newGetBuilder(url)
          .header("DC-User", principal.getName());
      return getData(builder.build(), QuestionBaseResponse.class).getQuestions();
    } catch (DataCollectorException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Konnte Anfrage nicht ausführen!", e);
    }
  }

  @Override
  public List<QuestionBase> findAnsweredQuestions(Principal principal, int limit) {
    try {
      // The limit is passed through unchanged; no range check happens on this side.
      String url = host + "/answeredQuestions?limit=" + limit;
      HttpRequest.Builder builder = newGetBuilder(url)
          .header("DC-User", principal.getName());
      return getData(builder.build(), QuestionBaseResponse.class).getQuestions();
    } catch (DataCollectorException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Konnte Anfrage nicht ausführen!", e);
    }
  }

  @Override
  public List<Answer> findAnswers(Principal principal, int qid) {
    try {
      String url = host + "/answers?qid=" + qid;
      HttpRequest.Builder builder = newGetBuilder(url)
          .header("DC-User", principal.getName());
      return getData(builder.build(), AnswerResponse.class).getAnswers();
    } catch (DataCollectorException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Konnte Anfrage nicht ausführen!", e);
    }
  }

  @Override
  public void deleteAnswerOfPrincipal(Principal principal, int qid) {
    try {
      // Deletion is also sent as GET. VoidResponse is read only so that an error element raises an
      // exception; nothing else is returned.
      String url = host + "/deleteAnswerOfPrincipal?qid=" + qid;
      HttpRequest.Builder builder = newGetBuilder(url)
          .header("DC-User", principal.getName());
      getData(builder.build(), VoidResponse.class);
    } catch (DataCollectorException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Konnte Anfrage nicht ausführen!", e);
    }
  }

  @Override
  public String getWidget(Principal principal, String widgetName) {
    try {
      // String.valueOf turns a null widget name into the literal text "null", which is then sent
      // as the name.
      String url = host + "/getWidget?name=" + URLEncoder.encode(String.valueOf(widgetName), StandardCharsets.UTF_8);
      HttpRequest.Builder builder = newGetBuilder(url)
          .header("DC-User", principal.getName());
      return getData(builder.build(), StringResponse.class).getString();
    } catch (DataCollectorException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Konnte Anfrage nicht ausführen!", e);
    }
  }

@Override
public ValidationResult validate(Principal principal, Answer answer) {
  // Sends the same request as post but to "/validate", and casts the unmarshalled Result to
  // ValidationResult.
  return (ValidationResult) sendAnswer("validate", principal, answer);
}

@Override
public Result post(Principal principal, Answer answer) {
  return sendAnswer("post", principal, answer);
}

/**
 * Shared by validate and post, which differ only in the endpoint name. The answer is marshalled to
 * XML, the response body is unmarshalled as Result without checking the status code, and an error
 * in the Result becomes a DataCollectorException.
 */
private Result sendAnswer(String serviceMethod, Principal principal, Answer answer) {
  Result result = null;
  try {
    HttpRequest post = HttpRequest.newBuilder(new URI(host + "/" + serviceMethod))
        .setHeader("Accept", "application/xml")
        .setHeader("Accept-Charset", "utf-8")
        .setHeader("Content-Type", "application/xml")
        .setHeader("DC-User", principal.getName())
        .setHeader("token", token)
        .POST(HttpRequest.BodyPublishers.ofString(toXML(answer)))
        .build();
    // A ConnectException thrown here lands in the generic catch below and is wrapped in a
    // RuntimeException, not converted as in getData.
    HttpResponse<String> res = client.send(post, HttpResponse.BodyHandlers.ofString());
    // A new JAXBContext is built on every call.
    JAXBContext context = JAXBContext.newInstance(Result.class);
    Unmarshaller unmarshaller = context.createUnmarshaller();
    result = (Result) unmarshaller.unmarshal(new StringReader(res.body()));
    if(result.getError() != null) {
      throw new DataCollectorException(result.getError().getMsg(), result.getError().getDetail());
    }
    return result;
  } catch (DataCollectorException e) {
    throw e;
  } catch (Exception e) {
    throw new RuntimeException("Konnte Answer nicht senden. Methode: " + serviceMethod, e);
  }
}

  /**
   * The JAXB context is built from the runtime class of the element, so that class must be
   * JAXB-bindable. A null element fails at getClass, and that failure is wrapped in the
   * RuntimeException below.
   */
  private String toXML(Object element) {
    String res = "";
    try {
      JAXBContext context = JAXBContext.newInstance(element.getClass());
      Marshaller marshaller = context.createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
      StringWriter writer = new StringWriter();
      marshaller.marshal(element, writer);
      res = writer.toString();
    } catch (Exception e) {
      throw new RuntimeException("Konnte XML-Darstellung nicht erstellen!", e);
    }
    return res;
  }
  /**
   * Used by every lookup. It returns the raw body for String, otherwise the unmarshalled instance
   * of type, and throws on a bad status or an embedded error.
   */
  private <T> T getData(HttpRequest get, Class<T> type) {
    try {
      HttpResponse<String> response = client.send(get, HttpResponse.BodyHandlers.ofString());
      int status = response.statusCode();
      // AuthenticationException extends DataCollectorException, so the first catch rethrows it
      // unchanged.
      if(status == 403) {
        throw new AuthenticationException("Access denied!");
      }
      if(status == 200) {
        T res;
        // Since String is final, this branch is taken only for String.class, as used by
        // getServiceImpl and queryDataStore.
        if (String.class.isAssignableFrom(type)) {
          res = (T) response.body();
        } else {
          JAXBContext context = JAXBContext.newInstance(type);
          Unmarshaller unmarshaller = context.createUnmarshaller();
          res = (T) unmarshaller.unmarshal(new StringReader(response.body()));
        }
        // Only the nested Response wrappers carry an error. Error here is the nested class, not
        // java.lang.Error.
        if (res instanceof Response) {
          Error error = ((Response<?>) res).getError();
          if (error != null) {
            throw new DataCollectorException(error.getMsg(), error.getDetail());
          }
        }
        return res;
      } else {
        // Any other status, for example 404 or 500, discards the body and reports only the status
        // code.
        throw new DataCollectorException("HTTP-Status not 200. Status: " + status);
      }
    } catch (DataCollectorException e) {
      throw e;
    } catch (ConnectException ce) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      ce.printStackTrace(pw);
      throw new DataCollectorException("Konnte Connection zum DataCollector nicht aufbauen!", sw.toString());
    } catch (Exception e) {
      throw new RuntimeException("Konnte Daten nicht auslesen!", e);
    }
  }

  @Override
  public DataStoreResults queryDataStore(String storeName, String term, int page, Map<String, String[]> storeParams) {
    try {
      // A null storeName, term or storeParams causes a NullPointerException, which is wrapped in a
      // RuntimeException.
      String url = host + "/datastore?store=" + URLEncoder.encode(storeName, StandardCharsets.UTF_8)
          + "&term=" + URLEncoder.encode(term, StandardCharsets.UTF_8) + "&page=" + page;
      // Every value of a store parameter is sent under the parameter's own name, e.g. store-context-oid.
      for (Map.Entry<String, String[]> param : storeParams.entrySet()) {
        // For example, {"a": ["1","2"]} appends "&a=1&a=2".
        for (String value : param.getValue()) {
          url += "&" + URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
        }
      }
      // The data store answers JSON, so the raw body is read as String and mapped here.
      String json = getData(newGetBuilder(url).build(), String.class);
      // A new ObjectMapper is created per call. No DC-User header is sent to the data store.
      return new ObjectMapper().readValue(json, DataStoreResults.class);
    } catch (DataCollectorException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Konnte Anfrage nicht ausführen!", e);
    }
  }

  /**
   * Base class of the XML wrappers; error is its only field, and subclasses add the payload list
   * or value. FIELD access binds private fields directly, without setters.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  public static abstract class Response<T> {
    private Error error;

    public void initError(Throwable t) {
      // Converts a throwable into the message-and-stack-trace form that getData and the wrappers
      // read back.
      this.error = Error.fromThrowable(t);
    }

    public Error getError() {
      return error;
    }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Error {
    /**
     * Both fields are package-private and bound through FIELD access, so XML maps straight onto
     * them.
     */
    String msg;
    String detail;

    public String getMsg() { return msg; }
    public String getDetail() { return detail; }

    public static Error fromThrowable(Throwable t) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(pw);
      final Error error = new Error();
      error.msg = t.getMessage();
      // abbreviate limits the trace to 10000 characters, so a 12000-character trace becomes its
      // first 9997 characters plus "...".
      error.detail = StringUtils.abbreviate(sw.toString(), 10000);
      return error;
    }
  }

  @XmlRootElement @XmlAccessorType(XmlAccessType.FIELD)
  public static class QuestionBaseResponse extends Response<QuestionBase> {
    /**
     * Expects XML of the form <questions><question>…</question></questions> inside the root
     * element.
     */
    @XmlElementWrapper(name="questions") @XmlElement(name="question")
    private List<QuestionBase> questions = new ArrayList<>();
    public List<QuestionBase> getQuestions() {
      return questions;
    }
    public void setQuestions(List<QuestionBase> questions) {
      this.questions = questions;
    }
  }

  @XmlRootElement @XmlAccessorType(XmlAccessType.FIELD)
  public static class QuestionResponse extends Response<Question> {
    @XmlElementWrapper(name="questions") @XmlElement(name="question")
    private List<Question> questions = new ArrayList<>();
    public List<Question> getQuestions() {
      return questions;
    }
    public void setQuestions(List<Question> questions) {
      this.questions = questions;
    }
  }

  @XmlRootElement @XmlAccessorType(XmlAccessType.FIELD)
  public static class AnswerResponse extends Response<Answer> {
    @XmlElementWrapper(name="answers") @XmlElement(name="answer")
    private List<Answer> answers = new ArrayList<>();
    public List<Answer> getAnswers() {
      return answers;
    }
    public void setAnswers(List<Answer> answers) {
      this.answers = answers;
    }
  }

  @XmlRootElement @XmlAccessorType(XmlAccessType.FIELD)
  public static class ContextResponse extends Response<Context> {
    @XmlElementWrapper(name="contexts") @XmlElement(name="context")
    private List<Context> contexts = new ArrayList<>();
    public List<Context> getContexts() {
      return contexts;
    }
    public void setContexts(List<Context> contexts) {
      this.contexts = contexts;
    }
  }

  /**
   * Carries only the inherited error; deleteAnswerOfPrincipal uses it to detect failures.
   */
  @XmlRootElement @XmlAccessorType(XmlAccessType.FIELD)
  public static class VoidResponse extends Response<Void> {
  }

  @XmlRootElement @XmlAccessorType(XmlAccessType.FIELD)
  public static class StringResponse extends Response<String> {
    /**
     * With FIELD access the XML element is named "content", even though the accessors are named
     * getString and setString.
     */
    private String content;
    public void setString(String content) {
      this.content = content;
    }
    public String getString() { return content;
    }
  }

  /**
   * host has no default, so building without setHost leaves it null and every URL starts with
   * "null". Each build call creates a new HttpClient.
   */
  public static class Builder {
    String host;
    String token = "";
    public Builder setHost(String host) {
      this.host = host;
      return this;
    }
    public Builder setToken(String token) {
      this.token = token;
      return this;
    }
    public DataCollectorClient build() {
      DataCollectorClient res = new DataCollectorClient();
      res.host = this.host;
      res.token = this.token;
      res.client = HttpClient.newBuilder().build();
      return res;
    }
  }
}
