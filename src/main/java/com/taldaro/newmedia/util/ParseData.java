/*
 * Turns server responses into beans for the news screens. JSON objects with a data array become
 * topic or bulletin lists, a bare array of positional arrays becomes stock bulletins, and an XML
 * document becomes one article detail. The list parsers that take a Context open SqlService, and
 * most of them read and record which content ids were seen before so a bean can be flagged as
 * loaded. Each JSON parser catches its own errors and returns what it built before the failure, so
 * callers get a short or empty result. stockBulletin and readContent also declare throws
 * Exception.
 */
package com.taldaro.newmedia.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.bean.BulletinDetailBean;
import com.taldaro.newmedia.bean.TopicBean;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ParseData {

	/**
	 * Reads the top-level data array, and a missing data key gives an empty list. An absent field
	 * in any item makes getString throw, which ends the loop but keeps the topics already added.
	 * The hot value comes from addTime and the stocks from secuCodes.
	 */
	public static List<TopicBean> parseTopic(String jsonString) {
		List<TopicBean> list = new ArrayList<TopicBean>();
		try {
			JSONObject json = new JSONObject(jsonString);
			if (!json.has("data")) {
				return list;
			}
			JSONArray jsonArray = json.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				json = jsonArray.optJSONObject(i);

				TopicBean bean = new TopicBean();
				bean.setId(json.getString("subjectId"));
				bean.setName(json.getString("subjectName"));
				bean.setSummary(json.getString("summary"));
				bean.setHot(json.getString("addTime"));
				bean.setFollow_num(json.getString("followNum"));
				bean.setStocks(json.getString("secuCodes"));

				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Builds the main bulletin list. Each bean's type is the first property name that is not one
	 * of availableItem's labels. When isLoadingMore is true every returned bean is flagged loaded;
	 * otherwise a bean is loaded only if an earlier parse recorded its id.
	 */
	public static List<BulletinBean> parseBulletin(Context context,
			String jsonString, boolean isLoadingMore) {
		List<BulletinBean> list = new ArrayList<BulletinBean>();
		SqlService service = new SqlService(context);

		String[] availableItem = { "早知道", "提前看", "机构调研", "上市公司研究院", "数据", "快讯",
				"重磅", "独家", "公司新闻", "主题机会", "记者快讯" };

		try {
			JSONObject root = new JSONObject(jsonString);
			JSONArray jsonArray = root.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.optJSONObject(i);

				BulletinBean bean = new BulletinBean();
				bean.setId(json.getString("contentid"));

				// The check runs before the id is recorded below. An id seen for the first time
				// therefore comes back unloaded but is stored, and the next parse of the same id
				// flags it loaded.
				if (service.isLoaded(bean.getId()) || isLoadingMore) {
					bean.setLoaded(true);
				}
				if (!service.isLoaded(bean.getId())) {
					service.setLoaded(bean.getId());
				}

				bean.setTitle(json.getString("title"));
				bean.setAbstract(json.getString("description"));
				if (json.has("modelid")) {
					bean.setModelid(json.getInt("modelid"));
				}
				if (json.has("thumb")) {
					bean.setImage(json.getString("thumb"));
				}
				// The timestamp prefers published and falls back to sorttime; with neither key it
				// stays unset.
				if (json.has("published")) {
					bean.setTimestamp(json.getLong("published"));
				} else if (json.has("sorttime")) {
					bean.setTimestamp(json.getLong("sorttime"));
				}
				if (json.has("playtime")) {
					bean.setPlayTime(json.getInt("playtime"));
				}

				// A bad property entry only loses the type, because this inner catch still lets
				// the bean be added below.
				try {

					if (json.has("property")) {
						JSONArray jsonArray_property = json
								.getJSONArray("property");
						for (int j = 0; j < jsonArray_property.length(); j++) {
							JSONObject property = jsonArray_property.optJSONObject(j);
							if (property.has("name")) {
								String name = property.getString("name");
								// Example: properties 快讯 then an unlisted name X. 快讯 is skipped
								// because it is listed, and X becomes the type and stops the loop.
								if (!Arrays.asList(availableItem).contains(name)) {
									bean.setType(name);
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				list.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Follows the same flow as parseBulletin with the type test inverted. A property name becomes
	 * the type only when it equals the name of a topic held in the local store, so an empty store
	 * leaves every type unset. Here the timestamp comes only from published.
	 */
	public static List<BulletinBean> topicBulletin(Context context,
			String jsonString, boolean isLoadingMore) {
		List<BulletinBean> list = new ArrayList<BulletinBean>();
		SqlService service = new SqlService(context);
		// Topic names are read once before parsing, so a topic recorded while the parse runs is
		// not matched.
		List<TopicBean> list_topic = service.findAllTopic();
		List<String> availableItem = new ArrayList<String>();
		for (TopicBean bean : list_topic) {
			availableItem.add(bean.getName());
		}
		try {
			JSONObject root = new JSONObject(jsonString);
			JSONArray jsonArray = root.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.optJSONObject(i);

				BulletinBean bean = new BulletinBean();
				bean.setId(json.getString("contentid"));

				if (service.isLoaded(bean.getId()) || isLoadingMore) {
					bean.setLoaded(true);
				}
				if (!service.isLoaded(bean.getId())) {
					service.setLoaded(bean.getId());
				}

				bean.setTitle(json.getString("title"));
				bean.setAbstract(json.getString("description"));
				if (json.has("modelid")) {
					bean.setModelid(json.getInt("modelid"));
				}
				if (json.has("thumb")) {
					bean.setImage(json.getString("thumb"));
				}
				if (json.has("published")) {
					bean.setTimestamp(json.getLong("published"));
				}

				try {

					if (json.has("property")) {
						JSONArray jsonArray_property = json
								.getJSONArray("property");
						for (int j = 0; j < jsonArray_property.length(); j++) {
							JSONObject property = jsonArray_property
									.optJSONObject(j);
							String name = property.getString("name");
							if (availableItem.contains(name)) {
								bean.setType(name);
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				list.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Parses a bare JSON array whose items are positional arrays. Indices 9, 10 and 17 are not
	 * read, and the opt getters give empty strings or zero for short rows. It reads the loaded
	 * flag but never records ids. Only JSONException is caught, so an item that is not an array
	 * raises ClassCastException to the caller.
	 */
	public static List<BulletinBean> stockBulletin(Context context,
			String jsonString) throws Exception {
		List<BulletinBean> list = new ArrayList<BulletinBean>();
		SqlService service = new SqlService(context);
		String[] availableItem = { "数据", "研报", "解读", "快讯", "调研" };

		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONArray json = (JSONArray) jsonArray.opt(i);

				BulletinBean bean = new BulletinBean();
				bean.setId(json.optString(0));
				bean.setTitle(json.optString(1));
				bean.setPubtime(json.optString(2));
				bean.setStockCode(json.optString(3));
				bean.setTimestamp(json.optLong(4));
				bean.setValidate(json.optString(5));
				bean.setMonth(json.optString(6));
				bean.setDay(json.optString(7));
				bean.setFrom(json.optString(11));
				bean.setUrl(json.optString(12));
				bean.setStockAbbr(json.optString(13));
				bean.setBulletinType(json.optInt(14));
				bean.setReply(json.optString(15));
				bean.setPage(json.optString(16));
				bean.setAbstract(json.optString(18));
				// Index 19 falls back to CMSTOP when it is absent or null.
				bean.setFromsource(json.optString(19, "CMSTOP"));

				if (service.isLoaded(bean.getId())) {
					bean.setLoaded(true);
				}

				// The type comes from the id prefix. GGJD ids get the fixed 解读 label, YD ids take
				// it from index 8, and all other ids keep no type.
				if (bean.getId().startsWith("GGJD")) {
					bean.setType("解读");
				} else if (bean.getId().startsWith("YD")) {
					// Index 8 holds '|'-separated entries of comma fields, and the first entry
					// whose second field is in availableItem wins. Example: '7,Foo|9,调研' skips Foo
					// and sets 调研. Entries with only one field are passed over.
					String proid = json.optString(8);
					if (!TextUtils.isEmpty(proid)) {
						String[] entries = proid.split("\\|");
						for (String entry : entries) {
							String[] fields = entry.split(",");
							if (fields.length > 1
									&& Arrays.asList(availableItem).contains(
											fields[1])) {
								bean.setType(fields[1]);
								break;
							}
						}
					}
				}

				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Parses slide items without reading or writing loaded state and without setting a type. A
	 * missing contentid, title or description ends the loop, and the slides parsed so far are
	 * returned.
	 */
	public static List<BulletinBean> parseSlideNews(Context context,
			String jsonString) {
		List<BulletinBean> list = new ArrayList<BulletinBean>();
		SqlService service = new SqlService(context);

		try {
			JSONObject root = new JSONObject(jsonString);
			JSONArray jsonArray = root.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.optJSONObject(i);

				BulletinBean bean = new BulletinBean();

				if (json.has("thumb")) {
					bean.setImage(json.getString("thumb"));
				}
				if (json.has("modelid")) {
					bean.setModelid(json.getInt("modelid"));
				}
				bean.setId(json.getString("contentid"));
				bean.setTitle(json.getString("title"));
				bean.setAbstract(json.getString("description"));
				if (json.has("published")) {
					bean.setTimestamp(json.getLong("published"));
				} else if (json.has("sorttime")) {
					bean.setTimestamp(json.getLong("sorttime"));
				}

				list.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Parses search results. It flags ids seen in an earlier parse as loaded and records new ones,
	 * in the same check-then-record order as parseBulletin but with no load-more override.
	 */
	public static List<BulletinBean> parseSearchNews(Context context,
			String jsonString) {
		List<BulletinBean> list = new ArrayList<BulletinBean>();
		SqlService service = new SqlService(context);

		try {
			JSONObject root = new JSONObject(jsonString);
			JSONArray jsonArray = root.getJSONArray("data");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.optJSONObject(i);

				BulletinBean bean = new BulletinBean();

				bean.setId(json.getString("contentid"));

				if (service.isLoaded(bean.getId())) {
					bean.setLoaded(true);
				}
				if (!service.isLoaded(bean.getId())) {
					service.setLoaded(bean.getId());
				}

				bean.setTitle(json.getString("title"));
				bean.setAbstract(json.getString("description"));

				if (json.has("modelid")) {
					bean.setModelid(json.getInt("modelid"));
				}

				if (json.has("published")) {
					bean.setTimestamp(json.getLong("published"));
				} else if (json.has("sorttime")) {
					bean.setTimestamp(json.getLong("sorttime"));
				}

				try {

					if (json.has("property")) {
						JSONArray jsonArray_property = json
								.getJSONArray("property");
						// 只看第一个属性
						if (jsonArray_property.length() > 0) {
							JSONObject property = jsonArray_property
									.optJSONObject(0);
							String name = property.getString("name");
							// A first property whose name contains 记者 leaves the type unset; later
							// properties are not tried.
							if (!name.contains("记者")) {
								bean.setType(name);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				list.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * ************************ 读取内容 *************************
	 */
	public static BulletinDetailBean readContent(String content) throws Exception {
		// Walks the XML once. START_DOCUMENT is the first event, so the bean exists before any tag
		// is handled. Each recognized tag's text replaces its field, so a repeated tag keeps its
		// last value, and unknown tags are ignored.
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(content));
		int eventType = parser.getEventType();
		BulletinDetailBean detailBean = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {// 文档结束事件
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				detailBean = new BulletinDetailBean();
				break;
			case XmlPullParser.START_TAG:// 开始元素事件
				// nextText reads text only and leaves the parser on the element's end tag. If the
				// element contains child tags it throws.
				if ("textid".equals(parser.getName()))
					detailBean.setId(parser.nextText());
				if ("title".equals(parser.getName()))
					detailBean.setTitle(parser.nextText());
				if ("date".equals(parser.getName()))
					detailBean.setDate(parser.nextText());
				if ("content".equals(parser.getName()))
					detailBean.setContent(parser.nextText());
				if ("source".equals(parser.getName()))
					detailBean.setSource(parser.nextText());
				// The pagecount text must be a decimal integer. Otherwise NumberFormatException
				// leaves the method.
				if ("pagecount".equals(parser.getName()))
					detailBean.setPage(Integer.valueOf(parser.nextText()));
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = parser.next(); // 跳到下一个标签
		}
		return detailBean;
	}

	/**
	 * Parses one bulletin whose data is an object, not an array. It never returns null: a failure
	 * yields a bean holding only the fields set before the error. The timestamp comes only from
	 * sorttime.
	 */
	public static BulletinBean parseBulletinBean(String json) {
		BulletinBean bean = new BulletinBean();
		try {
			JSONObject root = new JSONObject(json);
			JSONObject data = root.getJSONObject("data");
			bean.setId(data.getString("contentid"));
			bean.setTitle(data.getString("title"));
			bean.setAbstract(data.getString("description"));
			if (data.has("sorttime")) {
				bean.setTimestamp(data.getLong("sorttime"));
			}
			try {

				if (data.has("property")) {
					JSONArray jsonArray_property = data
							.getJSONArray("property");
					for (int j = 0; j < jsonArray_property.length(); j++) {
						JSONObject property = jsonArray_property.optJSONObject(j);
						String name = property.getString("name");
						// The empty branch skips these two names and keeps scanning; the first
						// other name becomes the type.
						if ("记者快讯".equals(name) || "记者普通稿".equals(name)) {

						} else {
							bean.setType(property.getString("name"));
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bean;
	}
}
