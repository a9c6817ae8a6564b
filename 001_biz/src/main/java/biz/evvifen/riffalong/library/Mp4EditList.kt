package biz.evvifen.riffalong.library

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import kotlin.text.Charsets

/**
 * Reads and rewrites the edit list of the sound track of an MP4 stem, which says how many priming frames to
 * skip at its start and how long it plays for, together with the durations and roll groups that go with it.
 */
object Mp4EditList
{
	/** The first edit of the sound track that is not empty: where in the media it starts and how long it lasts,
	 * each in its own time scale */
	data class Edit(val mediaTime: Long, val mediaScale: Long, val duration: Long, val movieScale: Long)
	{
		/** How many frames at this rate the edit skips at the start */
		fun primingFrames(rate: Int): Long = Math.round(mediaTime.toDouble() * rate / mediaScale)

		/** How many frames at this rate the edit plays */
		fun frames(rate: Int): Long = Math.round(duration.toDouble() * rate / movieScale)
	}

	/** A box in an ISOBMFF file */
	private class Box(val type: String, val start: Int, val end: Int, val body: Int)

	private class Moov(val data: ByteArray, val offset: Long, val isLast: Boolean)

	/**
	 * A file is boxes, each a length that counts itself and a name and then the box inside.
	 * We go through by the length.
	 */
	private fun boxes(data: ByteArray, from: Int, to: Int): List<Box>
	{
		val found = mutableListOf<Box>()
		val bytes = ByteBuffer.wrap(data)
		var at = from

		while (at + 8 <= to)
		{
			var size = bytes.getInt(at).toLong() and 0xFFFFFFFFL
			var body = 8

			if (size == 1L)
			{
				if (at + 16 > to) throw IOException("A broken MP4 box")

				size = bytes.getLong(at + 8)
				body = 16
			}
			else if (size == 0L)
				// A size of 0 means the box runs to the end of the range.
				size = (to - at).toLong()

			// A size that does not cover its own header or runs past the range would make the walk
			// go wrong.
			if (size < body || at + size > to) throw IOException("A broken MP4 box")

			found.add(Box(String(data, at + 4, 4, Charsets.ISO_8859_1), at, (at + size).toInt(), at + body))
			at += size.toInt()
		}
		return found
	}

	/** The first of these boxes by that name, if there is one */
	private fun named(list: List<Box>, type: String): Box? = list.find { it.type == type }

	/** The moov box of the file, where it is, and whether it ends the file */
	private fun moov(file: RandomAccessFile): Moov
	{
		val length = file.length()
		var at = 0L

		while (at + 8 <= length)
		{
			file.seek(at)

			var size = file.readInt().toLong() and 0xFFFFFFFFL
			val type = ByteArray(4)
			file.readFully(type)

			if (size == 1L) size = file.readLong()
			else if (size == 0L) size = length - at

			if (size < 8 || at + size > length) throw IOException("A broken MP4 box")

			if (String(type, Charsets.ISO_8859_1) == "moov")
			{
				// The moov is read whole into a ByteArray, whose size is an Int.
				if (size > Int.MAX_VALUE) throw IOException("An MP4 too large to be a stem")

				val data = ByteArray(size.toInt())
				file.seek(at)
				file.readFully(data)
				return Moov(data, at, at + size == length)
			}
			at += size
		}
		throw IOException("An MP4 with no moov box")
	}

	/** The audio track to look at.
	 * The first one that is a sound track, or the first one at all. */
	private fun soundTrack(data: ByteArray, tracks: List<Box>): Box? =
		tracks.find { track ->
			val mdia = named(boxes(data, track.body, track.end), "mdia")
			val handler = if (mdia == null) null else named(boxes(data, mdia.body, mdia.end), "hdlr")

			// An hdlr body has its version and flags and a predefined word before the handler
			// type.
			handler != null && String(data, handler.body + 8, 4, Charsets.ISO_8859_1) == "soun"
		} ?: tracks.firstOrNull()

	/** The time scale of an mvhd or an mdhd, which is the same place in both */
	private fun scale(data: ByteArray, box: Box): Long
	{
		val bytes = ByteBuffer.wrap(data)
		val version = data[box.body].toInt()

		// After the version and flags come the creation and modification times, 8 bytes each in
		// version 1 and 4 in version 0, so the time scale is at 20 or 12.
		return bytes.getInt(box.body + if (version == 1) 20 else 12).toLong() and 0xFFFFFFFFL
	}

	/** The first edit in the sound track's edit list that is not empty,
	 * or null if there is none or a box it needs is missing. */
	fun read(mp4: File): Edit? = RandomAccessFile(mp4, "r").use { file ->

		val data = moov(file).data
		val top = boxes(data, 8, data.size)

		val movieScale = scale(data, named(top, "mvhd") ?: return null)
		val trak = soundTrack(data, top.filter { it.type == "trak" }) ?: return null
		val inTrack = boxes(data, trak.body, trak.end)
		val edts = named(inTrack, "edts") ?: return null
		val elst = named(boxes(data, edts.body, edts.end), "elst") ?: return null
		val mdia = named(inTrack, "mdia") ?: return null
		val mediaScale = scale(data, named(boxes(data, mdia.body, mdia.end), "mdhd") ?: return null)
		val bytes = ByteBuffer.wrap(data)
		val version = data[elst.body].toInt()
		val count = bytes.getInt(elst.body + 4)

		var at = elst.body + 8
		repeat(count)
		{
			val duration: Long
			val mediaTime: Long

			// A version 1 entry is an 8-byte duration, an 8-byte media time and a 4-byte rate, 20
			// bytes; a version 0 entry is three 4-byte fields, 12 bytes.
			if (version == 1) { duration = bytes.getLong(at); mediaTime = bytes.getLong(at + 8); at += 20 }
			else { duration = bytes.getInt(at).toLong() and 0xFFFFFFFFL; mediaTime = bytes.getInt(at + 4).toLong(); at += 12 }

			// A media time of -1 marks an empty edit, so the media time is read signed and such
			// edits are passed over.
			if (mediaTime >= 0) return Edit(mediaTime, mediaScale, duration, movieScale)
		}
		return null
	}

	/**
	 * Whether the sound track's packets are all framesPerPacket long, or all but a single last one,
	 * and its sample table has roll groups in both an sgpd and an sbgp.
	 */
	fun appleGoesByIt(mp4: File, framesPerPacket: Long): Boolean = RandomAccessFile(mp4, "r").use { file ->

		val data = moov(file).data
		val top = boxes(data, 8, data.size)
		val trak = soundTrack(data, top.filter { it.type == "trak" }) ?: return false
		val mdia = named(boxes(data, trak.body, trak.end), "mdia") ?: return false
		val minf = named(boxes(data, mdia.body, mdia.end), "minf") ?: return false
		val stbl = named(boxes(data, minf.body, minf.end), "stbl") ?: return false
		val inStbl = boxes(data, stbl.body, stbl.end)
		val stts = named(inStbl, "stts") ?: return false
		val bytes = ByteBuffer.wrap(data)
		val entries = bytes.getInt(stts.body + 4)
		// Each stts entry is a packet count then a delta, 8 bytes after the version, flags and
		// entry count. The other case is two runs whose second holds one packet.
		val even = (0 until entries).all { (bytes.getInt(stts.body + 12 + it * 8).toLong() and 0xFFFFFFFFL) == framesPerPacket } ||
			(entries == 2 && bytes.getInt(stts.body + 16) == 1 && (bytes.getInt(stts.body + 12).toLong() and 0xFFFFFFFFL) == framesPerPacket)

		if (!even) false else
		{
			// Both the roll group description and the roll grouping of the packets must be there
			val hasRoll = inStbl.any { it.type == "sgpd" && isRoll(data, it) }

			hasRoll && inStbl.any { it.type == "sbgp" && isRoll(data, it) }
		}
	}

	/** Whether a sgpd or sbgp is about the roll grouping */
	private fun isRoll(data: ByteArray, box: Box): Boolean = String(data, box.body + 4, 4, Charsets.ISO_8859_1) == "roll"

	/** A box of that type around these parts, with its size counted from them */
	private fun box(type: String, vararg parts: ByteArray): ByteArray
	{
		val size = 8 + parts.sumOf { it.size }
		val out = ByteArrayOutputStream(size)

		out.write(ByteBuffer.allocate(4).putInt(size).array())
		out.write(type.toByteArray(Charsets.ISO_8859_1))
		parts.forEach(out::write)
		return out.toByteArray()
	}

	/** Set a duration in an mvhd, an mdhd or a tkhd, which is a different place in each of them */
	private fun setDuration(data: ByteArray, box: Box, at0: Int, at1: Int, value: Long)
	{
		val bytes = ByteBuffer.wrap(data)

		if (data[box.body].toInt() == 1) bytes.putLong(box.body + at1, value)
		else bytes.putInt(box.body + at0, value.toInt())
	}

	/** Move a track's tkhd duration and edit durations from the movie time scale from to the time scale to */
	private fun rescale(data: ByteArray, trak: Box, from: Long, to: Int)
	{
		val bytes = ByteBuffer.wrap(data)
		val inTrack = boxes(data, trak.body, trak.end)
		val tkhd = named(inTrack, "tkhd")
		val edts = named(inTrack, "edts")
		val elst = if (edts == null) null else named(boxes(data, edts.body, edts.end), "elst")

		if (tkhd != null)
		{
			val old = if (data[tkhd.body].toInt() == 1) bytes.getLong(tkhd.body + 28) else bytes.getInt(tkhd.body + 20).toLong() and 0xFFFFFFFFL
			setDuration(data, tkhd, 20, 28, Math.round(old.toDouble() * to / from))
		}
		if (elst != null)
		{
			val version = data[elst.body].toInt()
			var at = elst.body + 8
			repeat(bytes.getInt(elst.body + 4))
			{
				if (version == 1) { bytes.putLong(at, Math.round(bytes.getLong(at).toDouble() * to / from)); at += 20 }
				else { bytes.putInt(at, Math.round((bytes.getInt(at).toLong() and 0xFFFFFFFFL).toDouble() * to / from).toInt()); at += 12 }
			}
		}
	}

	/**
	 * Gives the sound track an edit list that skips primingFrames and plays frames, at rate, no longer than its
	 * packets allow, and sets the movie's time scale to rate.
	 *
	 * A moov at the end of the file is written over; any other is renamed to a free box and the new one is
	 * written at the end.
	 */
	fun write(mp4: File, primingFrames: Long, frames: Long, rate: Int) = RandomAccessFile(mp4, "rw").use { file ->
		val moov = moov(file)
		val data = moov.data
		val top = boxes(data, 8, data.size)
		val mvhd = named(top, "mvhd") ?: throw IOException("An MP4 with no mvhd box")
		val trak = soundTrack(data, top.filter { it.type == "trak" }) ?: throw IOException("An MP4 with no track")
		val inTrack = boxes(data, trak.body, trak.end)
		val tkhd = named(inTrack, "tkhd") ?: throw IOException("An MP4 with no tkhd box")
		val mdia = named(inTrack, "mdia") ?: throw IOException("An MP4 with no mdia box")
		val inMedia = boxes(data, mdia.body, mdia.end)
		val mdhd = named(inMedia, "mdhd") ?: throw IOException("An MP4 with no mdhd box")
		val mediaScale = scale(data, mdhd)
		// For example 2112 priming frames at 44100 with a media scale of 48000 are round(2112 ×
		// 48000 / 44100) = 2299.
		val mediaTime = Math.round(primingFrames.toDouble() * mediaScale / rate)
		// No more frames are kept than the packets hold after the priming
		val available = packetsLength(data, inMedia, mediaScale, rate)?.let { minOf(frames, it - primingFrames) } ?: frames

		if (available <= 0L) throw IOException("An MP4 shorter than its priming")
		// The other tracks' durations and edits are in the movie's time scale, so they go over to the new one
		val movieScale = scale(data, mvhd)
		top.filter { it.type == "trak" && it.start != trak.start }.forEach { rescale(data, it, movieScale, rate) }
		// The movie's time scale becomes the rate, and the movie's and the track's durations the kept frames
		ByteBuffer.wrap(data).putInt(mvhd.body + if (data[mvhd.body].toInt() == 1) 20 else 12, rate)
		// In an mvhd the duration follows the time scale, at 16 or 24; in a tkhd it follows the
		// track ID and a reserved word, at 20 or 28.
		setDuration(data, mvhd, 16, 24, available)
		setDuration(data, tkhd, 20, 28, available)
		// Values above Int.MAX_VALUE need the 64-bit fields of version 1.
		val big = available > Int.MAX_VALUE || mediaTime > Int.MAX_VALUE
		val bytes = ByteBuffer.allocate(if (big) 28 else 20)

		// The first word is version 1 with no flags, as the version byte is the highest of the
		// four; then one entry.
		bytes.putInt(if (big) 1 shl 24 else 0).putInt(1)
		if (big) bytes.putLong(available).putLong(mediaTime) else bytes.putInt(available.toInt()).putInt(mediaTime.toInt())
		// The media rate is 1.0, as a 16-bit integer part and a 16-bit fraction.
		bytes.putShort(1).putShort(0)
		val edts = box("edts", box("elst", bytes.array()))
		val parts = mutableListOf<ByteArray>()

		for (child in inTrack)
		{
			when (child.type)
			{
				// The old edit list is left out, the new one follows the tkhd
				"edts" -> {}
				"mdia" -> parts.add(mediaFor(data, child, mediaTime + Math.round(available.toDouble() * mediaScale / rate)))
				"tkhd" ->
				{
					parts.add(data.copyOfRange(child.start, child.end))
					parts.add(edts)
				}
				else -> parts.add(data.copyOfRange(child.start, child.end))
			}
		}
		val trak2 = box("trak", *parts.toTypedArray())

		// The track is matched by where it starts, since each boxes call makes new Box objects.
		val moov2 = box("moov", *top.map { if (it.start == trak.start) trak2 else data.copyOfRange(it.start, it.end) }.toTypedArray())
		if (moov.isLast)
		{
			file.seek(moov.offset)
			file.write(moov2)
			// A new moov shorter than the old one would otherwise leave old bytes at the end.
			file.setLength(moov.offset + moov2.size)
		}
		else
		{
			// The old moov becomes a free box
			file.seek(moov.offset + 4)
			file.write("free".toByteArray(Charsets.ISO_8859_1))
			file.seek(file.length())
			file.write(moov2)
		}
	}

	/**
	 * A copy of an mdia with its mdhd's duration and its stts ending at length,
	 * and its roll groups replaced by a roll distance of -1 for every packet.
	 */
	private fun mediaFor(data: ByteArray, mdia: Box, length: Long): ByteArray
	{
		val media = boxes(data, mdia.body, mdia.end).map { child ->

			if (child.type == "mdhd")
			{
				// The child's offsets are into the whole moov, so a copy of all of it is written
				// to and data stays as it was.
				val mdhd = data.copyOf()
				setDuration(mdhd, child, 16, 24, length)
				mdhd.copyOfRange(child.start, child.end)
			}
			else if (child.type != "minf") data.copyOfRange(child.start, child.end)
			else box("minf", *boxes(data, child.body, child.end).map { inner ->

				if (inner.type != "stbl") data.copyOfRange(inner.start, inner.end)
				else
				{
					val table = boxes(data, inner.body, inner.end)
					val stsz = named(table, "stsz") ?: throw IOException("An MP4 with no stsz box")
					// The packet count follows the version, flags and sample size.
					val packets = ByteBuffer.wrap(data).getInt(stsz.body + 8)
					val kept = table.filter { (it.type != "sgpd" && it.type != "sbgp") || !isRoll(data, it) }
						.map { if (it.type == "stts") endingAt(data, it, length) else data.copyOfRange(it.start, it.end) }
					val roll = "roll".toByteArray(Charsets.ISO_8859_1)
					// One roll group with a distance of -1, and every packet in it
					val sgpd = box("sgpd", ByteBuffer.allocate(4).putInt(1 shl 24).array(), roll, ByteBuffer.allocate(10).putInt(2).putInt(1).putShort(-1).array())
					// Version 0, grouping type roll, and one run of every packet, counted from the
					// stsz, in group 1.
					val sbgp = box("sbgp", ByteArray(4), roll, ByteBuffer.allocate(12).putInt(1).putInt(packets).putInt(1).array())

					box("stbl", *(kept + sgpd + sbgp).toTypedArray())
				}
			}.toTypedArray())
		}
		return box("mdia", *media.toTypedArray())
	}

	/** An stts of a single run whose last packet is shortened so the packets end at decodeTime, where that fits;
	 * otherwise the stts as it was */
	private fun endingAt(data: ByteArray, stts: Box, decodeTime: Long): ByteArray
	{
		val bytes = ByteBuffer.wrap(data)

		if (bytes.getInt(stts.body + 4) != 1) return data.copyOfRange(stts.start, stts.end)

		val count = bytes.getInt(stts.body + 8).toLong() and 0xFFFFFFFFL
		val delta = bytes.getInt(stts.body + 12).toLong() and 0xFFFFFFFFL
		val last = decodeTime - (count - 1) * delta

		// Only a last packet that is shorter but not empty is written. For example 100 packets of
		// 1024 ending at 101900 give 99 of 1024 and then one of 524.
		return if (count < 2 || last !in 1..<delta) data.copyOfRange(stts.start, stts.end)
			else box("stts", ByteBuffer.allocate(24).putInt(0).putInt(2).putInt((count - 1).toInt()).putInt(delta.toInt()).
				putInt(1).putInt(last.toInt()).array())
	}

	/**
	 * How many frames at rate the packets listed in the stts come to, or null if there is no stts.
	 */
	private fun packetsLength(data: ByteArray, inMedia: List<Box>, mediaScale: Long, rate: Int): Long?
	{
		val minf = named(inMedia, "minf") ?: return null
		val stbl = named(boxes(data, minf.body, minf.end), "stbl") ?: return null
		val stts = named(boxes(data, stbl.body, stbl.end), "stts") ?: return null
		val bytes = ByteBuffer.wrap(data)
		val entries = bytes.getInt(stts.body + 4)
		var total = 0L
		var count = 0L
		var per = 0L

		for (i in 0 until entries)
		{
			val number = bytes.getInt(stts.body + 8 + i * 8).toLong() and 0xFFFFFFFFL
			val duration = bytes.getInt(stts.body + 12 + i * 8).toLong() and 0xFFFFFFFFL

			if (i == 0) per = duration
			total += number * duration
			count += number
		}
		// A single shorter last packet counts as a whole one
		if (entries == 2 && bytes.getInt(stts.body + 16) == 1) total = count * per
		// For example 102400 at a media scale of 48000 and a rate of 44100 is 94080 frames.
		return Math.round(total.toDouble() * rate / mediaScale)
	}

}
