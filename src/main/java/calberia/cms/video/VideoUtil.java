/*
 * Wraps ffmpeg command-line calls that read a video's duration and grab a still frame, and updates
 * status on transcode records and video documents. Both ffmpeg helpers merge stderr into stdout
 * and read all of it before waiting. They judge success from the output text or from the image
 * file on disk, not from the exit code.
 */
package calberia.cms.video;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;
import calberia.cms.system.CmsCache;
import calberia.cms.system.Document;

public class VideoUtil {

	/**
	 * Matches the hours:minutes:seconds part of ffmpeg's Duration line. Fractional seconds after
	 * the dot are not captured.
	 */
	private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+)");

	/** ffmpeg 读出的时长(整秒)，失败时返回 0. */
	public static int getDuration(String ffmpeg, String file) {
		try {
			// With only -i and no output file, ffmpeg prints the stream info, including Duration,
			// to stderr. The merge puts it into the single stream read below.
			Process p = new ProcessBuilder(ffmpeg, "-i", file).redirectErrorStream(true).start();
			// Reading to the end before waitFor keeps the process from stalling on a full pipe.
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			p.waitFor();
			Matcher m = DURATION.matcher(out);
			if (m.find()) {
				// Example: "Duration: 01:02:03" gives 3600 + 120 + 3 = 3723 seconds.
				return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
						+ Integer.parseInt(m.group(3));
			}
			// No Duration line was found: the whole ffmpeg output is logged and 0 is returned.
			System.out.println("getDuration " + file + ":" + out);
		} catch (IOException | InterruptedException e) {
			System.out.println("getDuration " + file + ":" + e.getMessage());
		}
		return 0;
	}

	/** 用 ffmpeg 截取视频第 second 秒的一帧(size 如 "320x240"，为空时原尺寸)，图片存在时返回 true. */
	public static boolean CaptureImage(String ffmpeg, String video, String image, String second, String size) {
		File file = new File(image);
		// Makes the image's folder first, so the output path exists when ffmpeg writes to it.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try {
			// -ss before -i seeks in the input, -frames:v 1 writes a single frame and -y
			// overwrites an existing image. -s is passed only when size is non-empty.
			ProcessBuilder pb = size.length() > 0
					? new ProcessBuilder(ffmpeg, "-y", "-ss", second, "-i", video, "-frames:v", "1", "-s", size, image)
					: new ProcessBuilder(ffmpeg, "-y", "-ss", second, "-i", video, "-frames:v", "1", image);
			Process p = pb.redirectErrorStream(true).start();
			// The output is not used, but it is drained so the process can finish.
			p.getInputStream().readAllBytes();
			p.waitFor();
		} catch (IOException | InterruptedException e) {
			System.out.println("CaptureImage " + video + ":" + e.getMessage());
		}
		// The result depends only on the file being present after the call, not on ffmpeg's exit
		// status.
		return file.exists();
	}

	/** 转码记录(channel_transcode)的状态和原因. */
	public static void updateStatus(int id, int status, String reason) throws MessageException, SQLException {
		// Status2=0 marks a record as waiting, which is the state CmsTranscode polls for.
		new TableUtil().executeUpdate("update channel_transcode set Status2=?,reason=? where id=?", status, reason, id);
	}

	/** 视频文档的状态. */
	public static void updateStatus(int globalID, int status) throws MessageException, SQLException {
		// The cached document supplies its channel, whose own table and local id are used for the
		// update.
		Document document = CmsCache.getDocument(globalID);
		// An id of 0 or less means no such document, and nothing is updated.
		if (document.getId() > 0) {
			document.getChannel().getTableUtil().executeUpdate("update " + document.getChannel().getTableName()
					+ " set Status=? where id=?", status, document.getId());
			// Evicts the cached document so later reads pick up the new Status.
			CmsCache.delDocument(globalID);
		}
	}
}
