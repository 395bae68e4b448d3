/*
 * Runs Application records through add, load by id, list, update and delete against the test
 * database. It checks that every field survives the round trip and that changing or deleting one
 * record leaves the other as it was.
 */
package calberia.cms.system;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calberia.cms.TestDb;
import calberia.cms.base.MessageException;

class ApplicationTest {

	@BeforeAll
	static void load() throws Exception {
		TestDb.load();
	}

	private Application add(String name) throws Exception {
		Application app = new Application();
		app.setName(name);
		app.setDescription("desc " + name);
		app.setHref("http://" + name + "/");
		app.setLoginHref("http://" + name + "/login");
		app.setScript("go('" + name + "')");
		app.setUsername("u_" + name);
		// The quote in the password checks that such a value is stored and read back intact.
		app.setPassword("p'" + name);
		app.Add();
		return app;
	}

	/**
	 * If no row has that name, value() returns "" and parseInt throws NumberFormatException.
	 */
	private int idOf(String name) throws Exception {
		return Integer.parseInt(TestDb.value("select id from application where name=?", name));
	}

	@Test
	void addLoadListUpdateDelete() throws Exception {
		add("mail");
		add("wiki");
		int id = idOf("mail");
		Application app = new Application(id);
		assertEquals("mail", app.getName());
		assertEquals("desc mail", app.getDescription());
		assertEquals("http://mail/", app.getHref());
		assertEquals("http://mail/login", app.getLoginHref());
		assertEquals("go('mail')", app.getScript());
		assertEquals("u_mail", app.getUsername());
		assertEquals("p'mail", app.getPassword());

		ArrayList list = new Application().listItems();
		// At least two, because the shared database may already hold other applications.
		assertTrue(list.size() >= 2);

		app.setName("mail2");
		app.Update();
		assertEquals("mail2", new Application(id).getName());
		assertEquals("wiki", new Application(idOf("wiki")).getName());

		app.Delete(id);
		// Loading a deleted id throws MessageException with a message saying the record does not
		// exist.
		MessageException e = assertThrows(MessageException.class, () -> new Application(id));
		assertEquals("该记录不存在!", e.getMessage());
		// wiki is still there after the delete, so Delete(id) removed only the mail row.
		assertEquals("wiki", new Application(idOf("wiki")).getName());
	}
}
