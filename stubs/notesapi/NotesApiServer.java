/*
 * Stand-in for the notes web API that the app reaches through ApiHelper, which can't be had here.
 * A small working replacement on com.sun.net.httpserver, keeping its data in memory: accounts,
 * notes with a revision number, share lists and deletions. Its replies are worked out from the
 * requests, in the JSON that ApiHelper and its callers parse. It takes the form posts of
 * api/1.0/login, register, sync, sync2, addshare, removeshare and allownote; result_code 0 is
 * success and 2 a refused api key.
 */
package notesapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotesApiServer {
	private static final String[] note_fields = {"title", "content", "category", "type", "color",
			"created_on", "updated_on", "has_alarm", "alarm_on"};

	private static class Account {
		int user_id;
		String email, name, password, apikey;
		boolean accepts_notes = true;
		// The revision this account's last sync reached
		int synced_revision;
	}

	private static class StoredNote {
		String remote_id;
		int owner_id;
		int revision;
		JSONObject data = new JSONObject();
		JSONArray shared_list = new JSONArray();
	}

	// A note gone for some users: deleted by its owner, or no longer shared with them
	private static class Deletion {
		String remote_id;
		int revision;
		Set<Integer> user_ids = new HashSet<Integer>();
	}

	private final HttpServer server;
	private final Map<String, Account> accounts_by_email = new HashMap<String, Account>();
	private final Map<String, Account> accounts_by_key = new HashMap<String, Account>();
	private final Map<String, StoredNote> notes = new HashMap<String, StoredNote>();
	private final List<Deletion> deletions = new ArrayList<Deletion>();
	private int revision = 0;
	private int next_id = 1;

	private NotesApiServer(HttpServer server) {
		this.server = server;
	}

	/** Starts the server on a free port of 127.0.0.1. */
	public static NotesApiServer start() throws IOException {
		final NotesApiServer api = new NotesApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		api.server.createContext("/api/1.0/", exchange -> api.handle(exchange));
		api.server.start();
		return api;
	}

	/** The address to give ApiHelper, ending in a slash. */
	public String domain() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String path = exchange.getRequestURI().getPath();
		String call = path.substring(path.lastIndexOf('/') + 1);
		int status = 200;
		JSONObject reply;
		try {
			synchronized (this) {
				reply = answer(call, form);
			}
		} catch (JSONException e) {
			reply = fail(12, "bad request: " + e.getMessage());
		}
		if (reply == null) {
			status = 404;
			reply = fail(1, "no such call");
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject answer(String call, Map<String, String> form) throws JSONException {
		String email = form.getOrDefault("email", "").trim();
		if (call.equals("login")) {
			Account account = accounts_by_email.get(email);
			if (account == null || !account.password.equals(form.get("password"))) {
				return fail(1, "Wrong email or password");
			}
			return ok().put("apikey", account.apikey);
		}
		if (call.equals("register")) {
			if (accounts_by_email.containsKey(email)) {
				return fail(3, "This email is already registered");
			}
			Account account = new Account();
			account.user_id = next_id++;
			account.email = email;
			account.name = form.getOrDefault("name", "");
			account.password = form.getOrDefault("password", "");
			account.apikey = UUID.randomUUID().toString();
			accounts_by_email.put(email, account);
			accounts_by_key.put(account.apikey, account);
			return ok().put("apikey", account.apikey);
		}
		Account account = accounts_by_key.get(form.getOrDefault("apikey", ""));
		if (account == null) {
			return fail(2, "The api key is refused");
		}
		switch (call) {
		case "sync":
			return sync(account, parseInt(form.get("timestamp")), new JSONArray(form.getOrDefault("deleted_items", "[]")));
		case "sync2":
			return sync2(account, new JSONArray(form.getOrDefault("upserted_items", "[]")));
		case "addshare":
			return addShare(account, notes.get(form.getOrDefault("remote_id", "")), email);
		case "removeshare":
			return removeShare(account, notes.get(form.getOrDefault("remote_id", "")), parseInt(form.get("user_id")));
		case "allownote":
			account.accepts_notes = "true".equals(form.get("allow"));
			return ok();
		default:
			return null;
		}
	}

	private JSONObject sync(Account account, int timestamp, JSONArray deleted_items) throws JSONException {
		for (int i = 0; i < deleted_items.length(); i++) {
			StoredNote note = notes.get(deleted_items.getJSONObject(i).optString("remote_id"));
			if (note == null || !canSee(account, note)) {
				continue;
			}
			if (note.owner_id == account.user_id) {
				notes.remove(note.remote_id);
				Deletion deletion = newDeletion(note.remote_id, account.user_id);
				for (int j = 0; j < note.shared_list.length(); j++) {
					deletion.user_ids.add(note.shared_list.getJSONObject(j).getInt("user_id"));
				}
			} else {
				// A person the note is shared with drops only their own copy
				removeFromList(note, account.user_id);
			}
		}
		JSONArray deleted = new JSONArray();
		for (Deletion deletion : deletions) {
			if (deletion.revision > timestamp && deletion.user_ids.contains(account.user_id)) {
				deleted.put(new JSONObject().put("remote_id", deletion.remote_id));
			}
		}
		JSONArray upserted = new JSONArray();
		for (StoredNote note : notes.values()) {
			if (note.revision > timestamp && canSee(account, note)) {
				upserted.put(toJson(note));
			}
		}
		account.synced_revision = revision;
		return ok().put("deleted_items", deleted).put("upserted_items", upserted);
	}

	private JSONObject sync2(Account account, JSONArray upserted_items) throws JSONException {
		// Changes made by others since this account's sync have not reached it yet, so it is sent
		// back to that point; otherwise past its own changes.
		boolean others_changed = revision != account.synced_revision;
		JSONArray confirmed = new JSONArray();
		JSONArray deleted = new JSONArray();
		for (int i = 0; i < upserted_items.length(); i++) {
			JSONObject item = upserted_items.getJSONObject(i);
			String remote_id = item.optString("remote_id");
			StoredNote note;
			boolean is_new = remote_id.isEmpty();
			if (is_new) {
				note = new StoredNote();
				note.remote_id = String.valueOf(next_id++);
				note.owner_id = account.user_id;
				notes.put(note.remote_id, note);
			} else {
				note = notes.get(remote_id);
				if (note == null || !canSee(account, note)) {
					deleted.put(new JSONObject().put("remote_id", remote_id));
					continue;
				}
				mergeActions(note, item.optJSONArray("shared_list"));
			}
			for (String field : note_fields) {
				note.data.put(field, item.opt(field));
			}
			note.revision = ++revision;
			confirmed.put(new JSONObject().put("local_id", item.optInt("id")).put("remote_id", note.remote_id).put("is_new", is_new));
		}
		return ok().put("upserted_items", confirmed).put("deleted_items", deleted)
				.put("timestamp", others_changed ? account.synced_revision : revision).put("wait_time", 60);
	}

	private JSONObject addShare(Account account, StoredNote note, String email) throws JSONException {
		Account other = accounts_by_email.get(email);
		if (other == null) {
			return fail(5, "No account with this email");
		}
		if (!other.accepts_notes) {
			return fail(6, other.name + " does not accept notes");
		}
		if (note == null || !canSee(account, note)) {
			return fail(4, "No such note");
		}
		if (note.shared_list.length() == 0) {
			Account owner = findAccount(note.owner_id);
			note.shared_list.put(entry(owner, true, "r"));
		}
		if (!canSee(other, note)) {
			note.shared_list.put(entry(other, false, "n"));
			note.revision = ++revision;
		}
		return ok().put("shared_list", note.shared_list);
	}

	private JSONObject removeShare(Account account, StoredNote note, int user_id) throws JSONException {
		if (note == null || !canSee(account, note)) {
			return fail(4, "No such note");
		}
		if (user_id == note.owner_id) {
			return fail(7, "The creator stays on the list");
		}
		removeFromList(note, user_id);
		return ok().put("shared_list", note.shared_list);
	}

	private void removeFromList(StoredNote note, int user_id) throws JSONException {
		JSONArray kept = new JSONArray();
		for (int i = 0; i < note.shared_list.length(); i++) {
			if (note.shared_list.getJSONObject(i).getInt("user_id") != user_id) {
				kept.put(note.shared_list.getJSONObject(i));
			}
		}
		note.shared_list = kept;
		newDeletion(note.remote_id, user_id);
		note.revision = ++revision;
	}

	// Takes the read and modified marks the client sent for people still on the list
	private void mergeActions(StoredNote note, JSONArray sent) throws JSONException {
		for (int i = 0; sent != null && i < sent.length(); i++) {
			JSONObject from = sent.getJSONObject(i);
			for (int j = 0; j < note.shared_list.length(); j++) {
				JSONObject to = note.shared_list.getJSONObject(j);
				if (to.getInt("user_id") == from.optInt("user_id")) {
					to.put("action", from.optString("action", to.getString("action")));
					to.put("action_on", from.optLong("action_on", to.getLong("action_on")));
				}
			}
		}
	}

	private Deletion newDeletion(String remote_id, int user_id) {
		Deletion deletion = new Deletion();
		deletion.remote_id = remote_id;
		deletion.revision = ++revision;
		deletion.user_ids.add(user_id);
		deletions.add(deletion);
		return deletion;
	}

	private boolean canSee(Account account, StoredNote note) throws JSONException {
		if (note.owner_id == account.user_id) {
			return true;
		}
		for (int i = 0; i < note.shared_list.length(); i++) {
			if (note.shared_list.getJSONObject(i).getInt("user_id") == account.user_id) {
				return true;
			}
		}
		return false;
	}

	private Account findAccount(int user_id) {
		for (Account account : accounts_by_email.values()) {
			if (account.user_id == user_id) {
				return account;
			}
		}
		return null;
	}

	private static JSONObject entry(Account account, boolean is_creator, String action) throws JSONException {
		return new JSONObject().put("user_id", account.user_id).put("name", account.name).put("email", account.email)
				.put("is_creator", is_creator).put("action", action).put("action_on", System.currentTimeMillis() / 1000);
	}

	private static JSONObject toJson(StoredNote note) throws JSONException {
		JSONObject json = new JSONObject(note.data.toString());
		return json.put("remote_id", note.remote_id).put("shared_list", note.shared_list)
				.put("shared_by", note.shared_list.length());
	}

	private static int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", "success").put("result_msg", "").put("result_code", 0);
	}

	private static JSONObject fail(int code, String message) {
		try {
			return new JSONObject().put("result", "fail").put("result_msg", message).put("result_code", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
