/*
 * A stand-in for the app's website and web service, which cannot be had: the sign-in page that
 * sets the MTBAnatomyUserId cookie, the images under /images/, and the SOAP 1.1 web service at
 * /WebService.asmx, whose methods answer JSON arrays of the app's holder classes.
 * State is kept in memory, seeded from stubs/server/seed.json; every reply is computed from it.
 *
 * Start it from the project folder (it reads stubs/server/seed.json and stubs/server/images/,
 * or the folder named by -Dstandin.dir=...) with the command in README.md; it listens on
 * localhost:8095 unless a port is given as its argument.
 * Tests call StandInServer.start(port), reset() and stop().
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	public static final int PORT = 8095;
	public static final String COOKIE = "MTBAnatomyUserId";

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Object LOCK = new Object();
	private static final Random RANDOM = new Random();

	private static HttpServer server;
	private static State state;

	// ---- the data (seed.json has the same shape; daysAgo becomes time on loading) ----

	static class User { int id; String name; String photo; }
	static class Topic { String id; String name; }
	static class Badge { String name; String image; String displayName; String rule; int count; }
	static class Quiz { int id; String name; String category; String image; String description; List<Question> questions; }
	static class Question { int id; String topic; String question; String description; String image; List<Option> options; }
	static class Option { int id; String text; boolean answer; }
	static class Attempt { int user; int quiz; int score; double daysAgo; long time; List<Integer> picks; }
	static class Answer { int user; int quiz; int question; int option; int point; double daysAgo; long time; }
	static class Rating { int quiz; int user; double rating; }
	static class Imp { int id; int user; int question; String note; double daysAgo; long time; }
	static class Discussion {
		int id; int user; String title; String description; boolean anonymous; double daysAgo; long time;
		List<Rating> ratings = new ArrayList<Rating>(); List<Comment> comments = new ArrayList<Comment>();
	}
	static class Comment { int user; String text; double daysAgo; long time; }
	static class Challenge { int id; int challenger; int competitor; boolean delivered; String status; }

	static class State {
		List<User> users; List<Topic> topics; List<Badge> badges; List<Quiz> quizzes;
		List<Attempt> attempts; List<Answer> answers; List<Rating> ratings;
		List<Imp> impQuestions; List<Discussion> discussions;
		transient List<Challenge> challenges = new ArrayList<Challenge>();
		transient Map<Integer, Long> online = new HashMap<Integer, Long>();
	}

	// ---- starting and stopping ----

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("Stand-in server on http://localhost:" + port + " (sign in at /Login)");
	}

	/** Starts the server on localhost with the seeded state; does nothing if it is already running. */
	public static synchronized void start(int port) {
		if (server != null)
			return;
		reset();
		try {
			HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			created.createContext("/", StandInServer::handle);
			created.setExecutor(Executors.newCachedThreadPool(task -> {
				Thread thread = new Thread(task, "stand-in-server");
				thread.setDaemon(true);
				return thread;
			}));
			created.start();
			server = created;
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on port " + port, e);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Puts the state back to the seed. */
	public static void reset() {
		State loaded;
		try (Reader reader = Files.newBufferedReader(folder().resolve("seed.json"), StandardCharsets.UTF_8)) {
			loaded = GSON.fromJson(reader, State.class);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read seed.json", e);
		}
		long now = System.currentTimeMillis();
		for (Attempt a : loaded.attempts) {
			a.time = ago(now, a.daysAgo);
			Quiz quiz = find(loaded.quizzes, q -> q.id == a.quiz);
			for (int i = 0; a.picks != null && i < a.picks.size(); i++) {
				Question q = quiz.questions.get(i);
				Answer answer = new Answer();
				answer.user = a.user;
				answer.quiz = a.quiz;
				answer.question = q.id;
				answer.option = a.picks.get(i);
				Option picked = find(q.options, o -> o.id == answer.option);
				answer.point = picked != null && picked.answer ? 100 : 0;
				answer.time = a.time;
				loaded.answers.add(answer);
			}
		}
		for (Answer a : loaded.answers)
			if (a.time == 0)
				a.time = ago(now, a.daysAgo);
		for (Imp i : loaded.impQuestions)
			i.time = ago(now, i.daysAgo);
		for (Discussion d : loaded.discussions) {
			d.time = ago(now, d.daysAgo);
			for (Comment c : d.comments)
				c.time = ago(now, c.daysAgo);
		}
		synchronized (LOCK) {
			state = loaded;
		}
	}

	/** The folder holding seed.json and images/. */
	static Path folder() {
		Path path = Paths.get("stubs", "server");
		if (Files.exists(path.resolve("seed.json")))
			return path;
		String dir = System.getProperty("standin.dir");
		if (dir != null)
			return Paths.get(dir);
		return Paths.get(".");
	}

	private static long ago(long now, double days) {
		return now - (long) (days * DAY);
	}

	// ---- HTTP ----

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/WebService.asmx"))
				soap(ex);
			else if (path.equals("/Login"))
				login(ex);
			else if (path.equals("/"))
				redirect(ex, "/Login");
			else if (path.startsWith("/images/"))
				image(ex, path.substring("/images/".length()));
			else
				send(ex, 404, "text/plain", "Not found");
		} catch (Exception e) {
			send(ex, 500, "text/plain", "Server error: " + e);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	private static void redirect(HttpExchange ex, String to) throws IOException {
		ex.getResponseHeaders().set("Location", to);
		ex.sendResponseHeaders(302, -1);
	}

	private static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}

	private static void image(HttpExchange ex, String name) throws IOException {
		Path images = folder().resolve("images").toAbsolutePath().normalize();
		Path file = images.resolve(URLDecoder.decode(name, "UTF-8")).normalize();
		if (!file.startsWith(images) || !Files.isRegularFile(file) || !file.toString().endsWith(".png")) {
			send(ex, 404, "text/plain", "No such image");
			return;
		}
		send(ex, 200, "image/png", Files.readAllBytes(file));
	}

	// ---- the website: sign-in stand-in (no passwords) ----

	private static void login(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 200, "text/html", loginPage(""));
			return;
		}
		String name = "";
		for (String pair : body(ex).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals("UserName"))
				name = URLDecoder.decode(pair.substring(eq + 1), "UTF-8").trim();
		}
		User user;
		synchronized (LOCK) {
			String wanted = name;
			user = find(state.users, u -> u.name.equalsIgnoreCase(wanted));
		}
		if (user == null) {
			send(ex, 200, "text/html", loginPage("<p>No user named " + html(name) + ".</p>"));
			return;
		}
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + user.id + "; Path=/");
		send(ex, 200, "text/html", "<html><head><title>Signed in</title></head><body><p>Signed in as "
				+ html(user.name) + ".</p></body></html>");
	}

	private static String loginPage(String message) {
		StringBuilder names = new StringBuilder();
		synchronized (LOCK) {
			for (User u : state.users)
				names.append(names.length() == 0 ? "" : ", ").append(html(u.name));
		}
		return "<html><head><title>Sign in</title></head><body><h1>Sign in</h1>" + message
				+ "<form method=\"post\" action=\"/Login\"><input type=\"text\" name=\"UserName\" id=\"UserName\"/>"
				+ "<input type=\"submit\" value=\"Sign in\"/></form><p>Users: " + names + "</p></body></html>";
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- the web service ----

	private static void soap(HttpExchange ex) throws IOException {
		String method = null;
		Map<String, String> params = new HashMap<String, String>();
		String namespace = "http://tempuri.org/";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body(ex))));
			Element call = child(child(document.getDocumentElement(), "Body"), null);
			method = call.getLocalName();
			if (call.getNamespaceURI() != null)
				namespace = call.getNamespaceURI();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE)
					params.put(n.getLocalName(), n.getTextContent());
		} catch (Exception e) {
			fault(ex, "soap:Client", "Unreadable request");
			return;
		}
		Object result;
		synchronized (LOCK) {
			result = dispatch(method, params);
		}
		if (result == null) {
			fault(ex, "soap:Client", "Unknown method " + method);
			return;
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
				+ "<" + method + "Response xmlns=\"" + xml(namespace) + "\"><" + method + "Result>" + xml(GSON.toJson(result))
				+ "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
		send(ex, 200, "text/xml", xml);
	}

	private static void fault(HttpExchange ex, String code, String text) throws IOException {
		send(ex, 500, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
				+ "\"><soap:Body><soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + xml(text)
				+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getLocalName())))
				return (Element) n;
		throw new IllegalArgumentException("missing element " + name);
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The reply of one method (a list that becomes the JSON array), or null for an unknown method. */
	static Object dispatch(String method, Map<String, String> p) {
		switch (method) {
		case "ChallengeUser": return challengeUser(p.get("Data"));
		case "CheckChallenge": return checkChallenge(p.get("UserId"));
		case "ChallengeRequest": return challengeRequest(p.get("CompetitorId"), p.get("ChallengeId"), p.get("Status"));
		case "GetQuizList": return quizList();
		case "TakeTest": return takeTest(p.get("RowNumber"), p.get("TestId"));
		case "SaveTestData": return saveTestData(p.get("UserId"), p.get("TestId"), p.get("QId"), p.get("OptionId"), p.get("Point"), p.get("Score"));
		case "GetQuizRating": return quizRating(p.get("QuizId"), p.get("UserId"));
		case "SaveQuizRating": return saveQuizRating(p.get("QuizId"), p.get("Rating"), p.get("UserId"));
		case "GetPracticeQuestion": return practiceQuestion(p.get("TopicId"));
		case "GetImpQuestions": return impQuestions(p.get("UserId"));
		case "GetImpQuestionData": return impQuestionData(p.get("ImpQueId"));
		case "UpdateImpQuestion": return updateImpQuestion(p.get("Description"), p.get("ImpQueId"));
		case "GetDiscussion": return discussions(p.get("UserId"), p.get("Status"));
		case "CreateDiscussion": return createDiscussion(p.get("Title"), p.get("Description"), p.get("UserId"), p.get("Status"));
		case "GetDiscussionView": return discussionView(p.get("DiscussionId"));
		case "GetComments": return comments(p.get("DiscussionId"));
		case "GetTopList": return topList(p.get("Status"), p.get("Total"));
		case "GetReportCard": return reportCard(p.get("UserId"), p.get("Time"));
		case "GetBadges": return badges(p.get("UserId"));
		default: return null;
		}
	}

	// ---- challenges ----

	static Object challengeUser(String data) {
		User user = user(data == null ? null : data.split("_")[0]);
		if (user == null)
			return message("Server Error", "");
		long now = System.currentTimeMillis();
		state.online.put(user.id, now);
		for (Challenge c : state.challenges)
			if (c.challenger == user.id && c.status == null)
				return message("Success", String.valueOf(c.id));
		User opponent = null;
		long seen = now - 60000;
		for (User u : state.users) {
			Long last = state.online.get(u.id);
			if (u.id != user.id && last != null && last >= seen) {
				opponent = u;
				seen = last;
			}
		}
		if (opponent == null)
			return message("No User Found", "");
		Challenge challenge = new Challenge();
		challenge.id = state.challenges.size() + 1;
		challenge.challenger = user.id;
		challenge.competitor = opponent.id;
		state.challenges.add(challenge);
		return message(opponent.name + "___" + opponent.photo, String.valueOf(challenge.id));
	}

	static Object checkChallenge(String userId) {
		User user = user(userId);
		if (user == null)
			return message("Server Error", "");
		state.online.put(user.id, System.currentTimeMillis());
		for (Challenge c : state.challenges) {
			if (c.competitor == user.id && !c.delivered) {
				c.delivered = true;
				return message("Challenge", "Challenge-" + c.id + "-" + user(c.challenger).name + " wants to challenge you");
			}
		}
		return message("No Challenge", "");
	}

	static Object challengeRequest(String competitorId, String challengeId, String status) {
		Integer id = number(challengeId);
		Challenge challenge = id == null ? null : find(state.challenges, c -> c.id == id);
		User user = user(competitorId);
		if (challenge == null || user == null || challenge.competitor != user.id
				|| !("Accept".equals(status) || "Decline".equals(status)))
			return message("Server Error", "");
		challenge.status = status;
		return message("Success", status);
	}

	// ---- online quiz ----

	static Object quizList() {
		List<Object> list = new ArrayList<Object>();
		for (Quiz quiz : state.quizzes) {
			long students = state.attempts.stream().filter(a -> a.quiz == quiz.id).map(a -> a.user).distinct().count();
			list.add(record("QuizId", String.valueOf(quiz.id), "QuizName", quiz.name, "QuizImage", quiz.image,
					"Description", quiz.description, "TotalQuestion", String.valueOf(quiz.questions.size()),
					"TotalStudent", String.valueOf(students)));
		}
		return list;
	}

	static Object takeTest(String rowNumber, String testId) {
		Quiz quiz = quiz(testId);
		Integer row = number(rowNumber);
		if (quiz == null || row == null || row < 1 || row > quiz.questions.size())
			return noQuestion();
		return one(question(quiz.questions.get(row - 1)));
	}

	static Object saveTestData(String userId, String testId, String qId, String optionId, String point, String score) {
		User user = user(userId);
		Quiz quiz = quiz(testId);
		Integer questionId = number(qId), option = number(optionId), points = number(point), total = number(score);
		Question question = quiz == null || questionId == null ? null : find(quiz.questions, q -> q.id == questionId);
		if (user == null || question == null || option == null || points == null || total == null
				|| find(question.options, o -> o.id == option) == null)
			return message("Server Error", "");
		long now = System.currentTimeMillis();
		Answer answer = new Answer();
		answer.user = user.id;
		answer.quiz = quiz.id;
		answer.question = question.id;
		answer.option = option;
		answer.point = points;
		answer.time = now;
		state.answers.add(answer);
		if (question != quiz.questions.get(quiz.questions.size() - 1))
			return message("Success", "Next");
		Attempt attempt = new Attempt();
		attempt.user = user.id;
		attempt.quiz = quiz.id;
		attempt.score = total;
		attempt.time = now;
		state.attempts.add(attempt);
		long all = state.attempts.stream().filter(a -> a.quiz == quiz.id).count();
		long below = state.attempts.stream().filter(a -> a.quiz == quiz.id && a.score <= total).count();
		return message("Success", "Completed_" + decimal(100.0 * below / all));
	}

	static Object quizRating(String quizId, String userId) {
		Quiz quiz = quiz(quizId);
		if (quiz == null)
			return one(record("Rating", "0", "User", "Server Error", "UserRating", "0"));
		User user = user(userId);
		Rating own = user == null ? null : find(state.ratings, r -> r.quiz == quiz.id && r.user == user.id);
		return one(record("Rating", decimal(average(quiz.id)), "User", own == null ? "no" : "yes",
				"UserRating", own == null ? "0" : decimal(own.rating)));
	}

	static Object saveQuizRating(String quizId, String rating, String userId) {
		Quiz quiz = quiz(quizId);
		User user = user(userId);
		double value;
		try {
			value = Double.parseDouble(rating);
		} catch (Exception e) {
			value = -1;
		}
		if (quiz == null || user == null || value < 0 || value > 5)
			return message("Server Error", "");
		Rating own = find(state.ratings, r -> r.quiz == quiz.id && r.user == user.id);
		if (own == null) {
			own = new Rating();
			own.quiz = quiz.id;
			own.user = user.id;
			state.ratings.add(own);
		}
		own.rating = value;
		return message("Success", decimal(average(quiz.id)));
	}

	private static double average(int quizId) {
		return state.ratings.stream().filter(r -> r.quiz == quizId).mapToDouble(r -> r.rating).average().orElse(0);
	}

	static Object practiceQuestion(String topicId) {
		List<Question> found = new ArrayList<Question>();
		for (Quiz quiz : state.quizzes)
			for (Question q : quiz.questions)
				if (q.topic.equals(topicId))
					found.add(q);
		if (found.isEmpty())
			return noQuestion();
		return one(question(found.get(RANDOM.nextInt(found.size()))));
	}

	private static Map<String, Object> question(Question q) {
		List<Object> options = new ArrayList<Object>();
		for (int i = 0; i < q.options.size(); i++) {
			Option o = q.options.get(i);
			options.add(record("Option", o.text, "OptionId", String.valueOf(o.id), "OptionNumber", String.valueOf(i + 1),
					"Answer", o.answer ? "1" : "0", "TotalPer", decimal(picked(q, o))));
		}
		Map<String, Object> record = record("QId", String.valueOf(q.id), "Question", q.question,
				"Description", text(q.description), "Image", text(q.image));
		record.put("Options", options);
		return record;
	}

	private static Object noQuestion() {
		Map<String, Object> record = record("QId", "", "Question", "Server Error", "Description", "", "Image", "");
		record.put("Options", new ArrayList<Object>());
		return one(record);
	}

	/** The share of all answers to this question that picked this option, in %. */
	private static double picked(Question q, Option o) {
		long all = state.answers.stream().filter(a -> a.question == q.id).count();
		long chose = state.answers.stream().filter(a -> a.question == q.id && a.option == o.id).count();
		return all == 0 ? 0 : 100.0 * chose / all;
	}

	// ---- important questions ----

	static Object impQuestions(String userId) {
		User user = user(userId);
		List<Object> list = new ArrayList<Object>();
		for (Imp imp : state.impQuestions) {
			if (user != null && imp.user == user.id) {
				Question q = questionById(imp.question);
				list.add(record("ImpQueId", String.valueOf(imp.id), "QId", String.valueOf(q.id), "Question", q.question,
						"ImpQues", imp.note));
			}
		}
		return list;
	}

	static Object impQuestionData(String impQueId) {
		Integer id = number(impQueId);
		Imp imp = id == null ? null : find(state.impQuestions, i -> i.id == id);
		if (imp == null) {
			Map<String, Object> record = record("Category", "Server Error", "Subject", "", "Topic", "");
			record.put("Options", new ArrayList<Object>());
			return one(record);
		}
		Question q = questionById(imp.question);
		Quiz quiz = find(state.quizzes, z -> z.questions.contains(q));
		Topic topic = find(state.topics, t -> t.id.equals(q.topic));
		Answer first = null;
		for (Answer a : state.answers)
			if (a.user == imp.user && a.question == q.id && (first == null || a.time < first.time))
				first = a;
		Map<String, Object> record = question(q);
		Map<String, Object> data = record("Category", text(quiz.category), "Subject", quiz.name,
				"Topic", topic == null ? "" : topic.name, "DateTime", date(imp.time), "Question", q.question,
				"Message", imp.note, "Description", text(q.description));
		if (first != null) {
			int optionId = first.option;
			data.put("Option", find(q.options, o -> o.id == optionId).text);
			data.put("AttemptDate", date(first.time));
		}
		data.put("Image", text(q.image));
		data.put("Options", record.get("Options"));
		return one(data);
	}

	static Object updateImpQuestion(String description, String impQueId) {
		Integer id = number(impQueId);
		Imp imp = id == null ? null : find(state.impQuestions, i -> i.id == id);
		if (imp == null || description == null)
			return message("Server Error", "");
		imp.note = description;
		return message("Success", String.valueOf(imp.id));
	}

	// ---- community forum ----

	static Object discussions(String userId, String status) {
		User user = user(userId);
		if (user == null || !("Top".equals(status) || "Recent".equals(status) || "My".equals(status)))
			return one(record("Name", "Server Error", "PortraitName", ""));
		List<Discussion> list = new ArrayList<Discussion>();
		for (Discussion d : state.discussions)
			if (!status.equals("My") || d.user == user.id)
				list.add(d);
		Comparator<Discussion> newest = Comparator.comparingLong((Discussion d) -> d.time).reversed();
		if (status.equals("Top"))
			list.sort(Comparator.comparingDouble((Discussion d) -> -average(d)).thenComparing(newest));
		else
			list.sort(newest);
		List<Object> out = new ArrayList<Object>();
		for (Discussion d : list)
			out.add(discussion(d, user.id));
		return out;
	}

	static Object createDiscussion(String title, String description, String userId, String status) {
		User user = user(userId);
		if (user == null || title == null || title.trim().isEmpty() || description == null || description.trim().isEmpty())
			return message("Server Error", "");
		Discussion d = new Discussion();
		d.id = state.discussions.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
		d.user = user.id;
		d.title = title.trim();
		d.description = description.trim();
		d.anonymous = "Anonymously".equals(status);
		d.time = System.currentTimeMillis();
		state.discussions.add(d);
		return message("Success", String.valueOf(d.id));
	}

	static Object discussionView(String discussionId) {
		Discussion d = discussion(discussionId);
		if (d == null)
			return one(record("Name", "Server Error", "PortraitName", ""));
		return one(discussion(d, 0));
	}

	static Object comments(String discussionId) {
		Discussion d = discussion(discussionId);
		List<Comment> sorted = new ArrayList<Comment>(d == null ? new ArrayList<Comment>() : d.comments);
		sorted.sort(Comparator.comparingLong(c -> c.time));
		List<Object> list = new ArrayList<Object>();
		for (Comment c : sorted) {
			User author = user(c.user);
			list.add(record("Discussion", c.text, "DateTime", date(c.time), "Name", author.name, "Image", author.photo));
		}
		return list;
	}

	private static Map<String, Object> discussion(Discussion d, int viewer) {
		User author = user(d.user);
		Rating own = find(d.ratings, r -> r.user == viewer);
		return record("ForumId", String.valueOf(d.id), "Title", d.title, "Description", d.description,
				"Name", d.anonymous ? "Anonymous" : author.name, "PortraitName", d.anonymous ? "" : author.photo,
				"CreateDateTime", date(d.time), "Rating", decimal(average(d)),
				"UserRating", own == null ? "0" : decimal(own.rating), "User", own == null ? "no" : "yes");
	}

	private static double average(Discussion d) {
		return d.ratings.stream().mapToDouble(r -> r.rating).average().orElse(0);
	}

	private static Discussion discussion(String id) {
		Integer number = number(id);
		return number == null ? null : find(state.discussions, d -> d.id == number);
	}

	// ---- online report card ----

	static Object topList(String status, String total) {
		Integer most = number(total);
		if (!("Weekly".equals(status) || "AllTime".equals(status)) || most == null || most < 1)
			return one(record("Name", "Server Error", "Image", "", "Score", "0", "MoreData", "no"));
		long since = status.equals("Weekly") ? System.currentTimeMillis() - 7 * DAY : Long.MIN_VALUE;
		Map<Integer, Integer> scores = new LinkedHashMap<Integer, Integer>();
		for (Attempt a : state.attempts)
			if (a.time >= since)
				scores.merge(a.user, a.score, Integer::sum);
		List<Map.Entry<Integer, Integer>> ranked = new ArrayList<Map.Entry<Integer, Integer>>(scores.entrySet());
		ranked.sort(Comparator.comparingInt((Map.Entry<Integer, Integer> e) -> -e.getValue())
				.thenComparing(e -> user(e.getKey()).name));
		String more = ranked.size() > most ? "yes" : "no";
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<Integer, Integer> e : ranked.subList(0, Math.min(most, ranked.size()))) {
			User u = user(e.getKey());
			list.add(record("Name", u.name, "Image", u.photo, "Score", String.valueOf(e.getValue()), "MoreData", more));
		}
		return list;
	}

	static Object reportCard(String userId, String time) {
		User user = user(userId);
		if (user == null)
			return one(record("Topic", "Server Error", "Percentage", "0"));
		long now = System.currentTimeMillis();
		long since;
		if ("Today".equals(time))
			since = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		else if ("Last One Week".equals(time))
			since = now - 7 * DAY;
		else if ("Last One Month".equals(time))
			since = now - 30 * DAY;
		else if ("Last One Year".equals(time))
			since = now - 365 * DAY;
		else
			since = Long.MIN_VALUE;
		List<Object> list = new ArrayList<Object>();
		for (Topic topic : state.topics) {
			int all = 0, right = 0;
			for (Answer a : state.answers) {
				if (a.user == user.id && a.time >= since && questionById(a.question).topic.equals(topic.id)) {
					all++;
					if (a.point == 100)
						right++;
				}
			}
			if (all > 0)
				list.add(record("Topic", topic.name, "Percentage", decimal(100.0 * right / all)));
		}
		return list;
	}

	static Object badges(String userId) {
		User user = user(userId);
		if (user == null)
			return one(record("BadgeName", "Server Error", "BadgeImage", "", "DisplayName", ""));
		List<Object> list = new ArrayList<Object>();
		for (Badge badge : state.badges) {
			long done;
			if (badge.rule.equals("quizzes"))
				done = state.attempts.stream().filter(x -> x.user == user.id).count();
			else if (badge.rule.equals("ratings"))
				done = state.ratings.stream().filter(x -> x.user == user.id).count();
			else if (badge.rule.equals("discussions"))
				done = state.discussions.stream().filter(x -> x.user == user.id).count();
			else if (badge.rule.equals("challenges"))
				done = state.challenges.stream().filter(x -> x.challenger == user.id).count();
			else
				done = 0;
			if (done >= Math.max(1, badge.count))
				list.add(record("BadgeName", badge.name, "BadgeImage", badge.image, "DisplayName", badge.displayName));
		}
		return list;
	}

	// ---- helpers ----

	interface Test<T> { boolean is(T item); }

	static <T> T find(List<T> list, Test<T> test) {
		for (T item : list)
			if (test.is(item))
				return item;
		return null;
	}

	private static Integer number(String text) {
		try {
			return text == null ? null : Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static User user(String id) {
		Integer number = number(id);
		return number == null ? null : user(number);
	}

	private static User user(int id) {
		return find(state.users, u -> u.id == id);
	}

	private static Quiz quiz(String id) {
		Integer number = number(id);
		return number == null ? null : find(state.quizzes, q -> q.id == number);
	}

	private static Question questionById(int id) {
		for (Quiz quiz : state.quizzes)
			for (Question q : quiz.questions)
				if (q.id == id)
					return q;
		return null;
	}

	/** A record with the given name/value pairs, in order. */
	private static Map<String, Object> record(Object... pairs) {
		Map<String, Object> record = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			record.put((String) pairs[i], pairs[i + 1]);
		return record;
	}

	private static List<Object> one(Object record) {
		return Collections.singletonList(record);
	}

	private static List<Object> message(String message, String checkQuestion) {
		return one(record("Message", message, "CheckQuestion", checkQuestion));
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	/** A number with at most two decimals and no trailing zeros, e.g. 4, 3.5, 66.67. */
	private static String decimal(double value) {
		return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	private static String date(long time) {
		return new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US).format(new Date(time));
	}
}
