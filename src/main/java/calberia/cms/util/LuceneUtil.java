/*
 * Maintains one full-text index of document snapshots in the lucene.folder setting, with one entry
 * per GlobalID. Each call opens its own IndexWriter, writes, and closes it, which commits the
 * change. Both writing methods are synchronized on the class, so within this process only one
 * writer is open at a time.
 */
package calberia.cms.util;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;

import calberia.cms.system.Config;
import calberia.cms.system.ItemSnap;

/**
 * 文档快照的全文索引：设置中 lucene.folder 目录下一个索引，每个 GlobalID 一个文档.
 */
public class LuceneUtil {

	private static IndexWriter openWriter() throws IOException {
		String folder = Config.getSettings().getProperty("lucene.folder");
		return new IndexWriter(FSDirectory.open(Paths.get(folder)), new IndexWriterConfig(new StandardAnalyzer()));
	}

	public static void addLucene(ItemSnap snap) {
		addLucene(snap, false);
	}

	public static synchronized void addLucene(ItemSnap snap, boolean update) {
		Document doc = new Document();
		// GlobalID, ChannelCode and Status are StringFields, indexed as single exact terms, so the
		// Term lookups in update and delete match them; Title, Keyword and Tag are split into
		// words by StandardAnalyzer.
		doc.add(new StringField("GlobalID", snap.getGlobalID() + "", Field.Store.YES));
		doc.add(new TextField("Title", snap.getTitle(), Field.Store.YES));
		doc.add(new TextField("Keyword", snap.getKeyword(), Field.Store.YES));
		doc.add(new TextField("Tag", snap.getTag(), Field.Store.YES));
		doc.add(new StringField("ChannelCode", snap.getChannelCode(), Field.Store.YES));
		doc.add(new StringField("Status", snap.getStatus() + "", Field.Store.YES));
		try (IndexWriter writer = openWriter()) {
			// Update replaces any entry with the same GlobalID term; add appends without checking
			// for one.
			if (update) {
				writer.updateDocument(new Term("GlobalID", snap.getGlobalID() + ""), doc);
			} else {
				writer.addDocument(doc);
			}
		} catch (IOException e) {
			System.out.println("addLucene:" + e.getMessage());
		}
	}

	public static synchronized void delLucene(int globalID) {
		try (IndexWriter writer = openWriter()) {
			writer.deleteDocuments(new Term("GlobalID", globalID + ""));
		} catch (IOException e) {
			System.out.println("delLucene:" + e.getMessage());
		}
	}
}
