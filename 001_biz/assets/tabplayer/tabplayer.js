// The tab page: alphaTab draws the tab, the app drives it through the Guitaraoke.* calls and
// hears back through post(). Times given to and reported from the app are the tab's own time:
// milliseconds in setTime and seek, seconds everywhere else.
(function () {
  'use strict';

  const theme = window.GUITARAOKE_THEME || {};
  for (const key in theme) document.documentElement.style.setProperty('--' + key, theme[key]);

  /** Sends a message to the app (a no-op when the page runs outside it). */
  function post(message) {
    if (window.webkit && window.webkit.messageHandlers.guitaraoke) {
      window.webkit.messageHandlers.guitaraoke.postMessage(message);
    }
  }

  const element = document.getElementById('alphaTab');
  const viewport = document.getElementById('viewport');
  const api = new alphaTab.AlphaTabApi(element, {
    core: { fontDirectory: 'font/', useWorkers: false, includeNoteBounds: true },
    display: {
      layoutMode: 'Page',
      scale: 0.9,
      resources: {
        mainGlyphColor: theme.ink || '#000000',
        secondaryGlyphColor: theme.muted || '#555555',
        scoreInfoColor: theme.ink || '#000000',
        staffLineColor: theme.muted || '#999999',
        barSeparatorColor: theme.muted || '#999999',
        barNumberColor: theme.muted || '#999999',
      },
    },
    notation: { rhythmMode: 'ShowWithBars' },
    // The app plays the audio; alphaTab only follows the time it is given.
    player: {
      playerMode: 'EnabledExternalMedia',
      enableCursor: true,
      enableAnimatedBeatCursor: true,
      enableUserInteraction: false,
      scrollElement: viewport,
      scrollMode: 'Continuous',
    },
  });

  let tracks = [];          // indexes of the drawn tracks
  let playedBars = [];      // bars in playing order: {bar, masterBar, start, end, tempos, time, endTime}
  let nowMs = 0;            // the last time the app set
  let playing = false;
  let editing = false;      // picking notes (setEditing)
  let picked = null;        // the picked note while editing
  let selection = null;     // [first, last] bar
  let tricky = [];          // [[first, last], ...]
  let pressed = null;       // the beat a mouse press started on
  let pressedNote = null;   // and the note, when it landed on one
  let bytes = null;         // the file the shown score was read from
  let dragged = null;       // the beat a drag is over
  let clickedBar = null;    // the bar the last seeking click landed on

  // ---- time -------------------------------------------------------------------------------

  /** Milliseconds at a tick inside a played bar, through the bar's tempo changes. */
  function msAt(entry, tick) {
    let ms = entry.time;
    const t = entry.tempos;
    for (let i = 0; i < t.length; i++) {
      const from = Math.max(t[i].tick, entry.start);
      const to = Math.min(tick, i + 1 < t.length ? t[i + 1].tick : entry.end);
      if (to > from) ms += (to - from) * 60000 / (960 * t[i].tempo);
    }
    return ms;
  }

  /** Lays out the played bars (repeats unrolled) with their times, from alphaTab's tick lookup. */
  function buildTimeline() {
    playedBars = [];
    const cache = api.tickCache;
    if (!cache) return;
    const lookups = cache.masterBars;
    // Grace notes before the first beat shift the whole MIDI file by a few ticks.
    let ms = lookups.length ? api.midiTickShift * 60000 / (960 * lookups[0].tempoChanges[0].tempo) : 0;
    for (const mb of lookups) {
      const entry = { bar: mb.masterBar.index, masterBar: mb.masterBar, start: mb.start, end: mb.end,
        tempos: mb.tempoChanges, time: ms };
      ms = entry.endTime = msAt(entry, mb.end);
      playedBars.push(entry);
    }
  }

  /** The playing of [bar] nearest to [near] ms (the first one without it). */
  function playingOf(bar, near) {
    let best = null;
    for (const e of playedBars) {
      if (e.bar !== bar) continue;
      if (near == null) return e;
      if (!best || Math.abs(e.time - near) < Math.abs(best.time - near)) best = e;
    }
    return best;
  }

  /** The played bar at [ms]. */
  function playedAt(ms) {
    let found = playedBars[0] || null;
    for (const e of playedBars) if (e.time <= ms + 0.5) found = e;
    return found;
  }

  /** Milliseconds at which [beat] starts (or with [end], ends), in the playing of its bar nearest to [near]. */
  function beatMs(beat, near, end) {
    const e = playingOf(beat.voice.bar.index, near);
    return e ? msAt(e, e.start + beat.playbackStart + (end ? beat.playbackDuration : 0)) : 0;
  }

  /** The beat of [staff]'s first voice sounding at [ms]. */
  function beatAt(staff, ms) {
    const e = playedAt(ms);
    if (!e) return null;
    const beats = staff.bars[e.bar].voices[0].beats;
    let found = beats[0];
    for (const b of beats) if (msAt(e, e.start + b.playbackStart) <= ms + 0.5) found = b;
    return found;
  }

  function setTime(ms) {
    nowMs = ms;
    const output = api.player && api.player.output;
    // alphaTab scales the time it is given by its playback speed; ms is already the tab's time.
    if (output && output.updatePosition && playedBars.length) output.updatePosition(ms / api.playbackSpeed);
  }

  // ---- tracks -----------------------------------------------------------------------------

  function kindOf(track) {
    const name = (track.name || '').toLowerCase();
    const p = track.playbackInfo.program;
    if (track.isPercussion) return 'drums';
    if (/voc|voice|sing/.test(name) || (p >= 52 && p <= 54) || p === 85) return 'vocals';
    if (/bass/.test(name) || (p >= 32 && p <= 39)) return 'bass';
    if (/guit|gtr/.test(name) || (p >= 24 && p <= 31)) return 'guitar';
    if (/piano|key|organ|synth/.test(name) || p <= 23 || (p >= 80 && p <= 103)) return 'keys';
    return null;
  }

  /** The staff drawn first: the one the editor and the picked notes work on. */
  function shownStaff() {
    const score = api.score;
    if (!score) return null;
    const track = score.tracks[tracks[0] || 0];
    return track.staves.find(s => s.showTablature && s.tuning.length) || track.staves[0];
  }

  // ---- marks drawn over the tab -------------------------------------------------------------

  const marks = document.createElement('div');
  marks.className = 'marks';

  /** Draws the selected and the tricky bars over the tab. */
  function drawMarks() {
    if (marks.parentNode !== element) element.appendChild(marks);
    marks.innerHTML = '';
    const look = api.renderer.boundsLookup;
    if (!look) return;
    const add = (range, cls) => {
      for (const system of look.staffSystems) for (const bar of system.bars) {
        if (bar.index < range[0] || bar.index > range[1]) continue;
        const b = bar.lineAlignedBounds, d = document.createElement('div');
        d.className = cls;
        d.style.cssText = `left:${b.x}px;top:${b.y}px;width:${b.w}px;height:${b.h}px`;
        marks.appendChild(d);
      }
    };
    tricky.forEach(r => add(r, 'tricky'));
    if (selection) add(selection, 'selected');
    if (window.RiffalongEditor) window.RiffalongEditor.drawCaret(marks);
  }

  // ---- mouse: a click seeks (or picks a note), a double-click or a drag selects bars --------

  function noteMessage(note, beat) {
    const staff = beat.voice.bar.staff;
    const strings = staff.tuning.length;
    // Strings counted from the highest (1), the tuning from the lowest string.
    return {
      type: 'note', string: strings - note.string + 1, fret: note.fret, pitch: note.realValue,
      tuning: staff.tuning.slice().reverse(), bar: beat.voice.bar.index, time: beatMs(beat, nowMs) / 1000,
      others: beat.notes.filter(n => n !== note).map(n => strings - n.string + 1),
    };
  }

  api.beatMouseDown.on(beat => { pressed = beat; pressedNote = null; dragged = null; clickedBar = null; });
  api.beatMouseMove.on(beat => {
    if (!pressed || beat === dragged || (beat === pressed && !dragged)) return;
    // The editor selects beats; otherwise the bars between are selected (a move within the
    // first bar is still a click).
    if (window.RiffalongEditor && window.RiffalongEditor.dragged(pressed, beat)) { dragged = beat; return; }
    if (beat.voice.bar.index === pressed.voice.bar.index && !dragged) return;
    dragged = beat;
    const a = pressed.voice.bar.index, b = beat.voice.bar.index;
    selection = [Math.min(a, b), Math.max(a, b)];
    drawMarks();
  });
  api.beatMouseUp.on(() => {
    const start = pressed;
    pressed = null;
    if (!start) return;
    if (dragged) {
      dragged = null;
      if (window.RiffalongEditor && window.RiffalongEditor.dragged(start, null)) return;
      post({ type: 'selection', firstBar: selection[0], lastBar: selection[1] });
      return;
    }
    if (window.RiffalongEditor && window.RiffalongEditor.clicked(start, pressedNote)) return;
    const ms = beatMs(start, nowMs);
    setTime(ms);
    clickedBar = start.voice.bar.index;
    post({ type: 'seek', timeMs: ms, bar: clickedBar });
  });
  element.addEventListener('dblclick', () => {
    if (clickedBar == null) return;
    selection = [clickedBar, clickedBar];
    drawMarks();
    post({ type: 'selection', firstBar: clickedBar, lastBar: clickedBar });
  });
  api.noteMouseDown.on(note => {
    pressedNote = note;
    if (!editing) return;
    picked = note;
    post(noteMessage(note, note.beat));
  });

  // ---- keys: the editor takes its own, the app gets the rest ---------------------------------

  document.addEventListener('keydown', e => {
    if (['Shift', 'Control', 'Alt', 'Meta', 'CapsLock', 'Tab'].includes(e.key)) return;
    const mod = e.metaKey || e.ctrlKey;
    if (window.RiffalongEditor && window.RiffalongEditor.pageKey(e.key, mod, e.shiftKey, e.altKey)) {
      e.preventDefault();
      return;
    }
    // Space and the arrows would scroll the page; the app uses them.
    if ([' ', 'ArrowUp', 'ArrowDown', 'ArrowLeft', 'ArrowRight', 'PageUp', 'PageDown', 'Home', 'End'].includes(e.key)) {
      e.preventDefault();
    }
    post({ type: 'key', key: e.key, mod: mod, shift: e.shiftKey, alt: e.altKey });
  });

  // ---- alphaTab events ----------------------------------------------------------------------

  api.scoreLoaded.on(score => {
    // The app keeps its own alignment to the recording; sync points in the file would bend time.
    score.applyFlatSyncPoints([]);
    selection = null;
    picked = null;
    post({
      type: 'loaded', title: score.title, album: score.album, barCount: score.masterBars.length,
      tracks: score.tracks.map(t => ({
        index: t.index, name: t.name, isPercussion: t.isPercussion,
        tuning: t.staves[0].tuning.slice(), program: t.playbackInfo.program,
      })),
    });
  });
  api.renderFinished.on(() => {
    drawMarks();
    post({ type: 'rendered', tracks: api.tracks.map(t => t.index) });
  });
  api.midiLoaded.on(() => {
    buildTimeline();
    const output = api.player && api.player.output;
    if (output && 'handler' in output) {
      output.handler = {
        get backingTrackDuration() { return api.endTime; },
        playbackRate: 1, masterVolume: 1,
        seekTo() {}, play() {}, pause() {},
      };
    }
    setTime(nowMs);
    if (playing) api.play();
    post({ type: 'playerReady' });
    if (window.RiffalongEditor) window.RiffalongEditor.reloaded();
  });
  api.error.on(e => post({ type: 'error', message: String((e && e.message) || e) }));

  // ---- the calls the app makes --------------------------------------------------------------

  window.Guitaraoke = {
    api: api,
    post: post,
    beatMs: beatMs,
    beatAt: beatAt,
    shownStaff: shownStaff,
    drawMarks: drawMarks,
    get now() { return nowMs; },
    get tracks() { return tracks; },
    get bytes() { return bytes; },

    loadBase64(b64) {
      bytes = Uint8Array.from(atob(b64), c => c.charCodeAt(0));
      try {
        // The first guitar-like track is drawn until the app picks one.
        const score = alphaTab.importer.ScoreLoader.loadScoreFromBytes(bytes, api.settings);
        const first = score.tracks.find(t => !t.isPercussion) || score.tracks[0];
        tracks = [first.index];
        api.renderScore(score, tracks);
      } catch (e) {
        post({ type: 'error', message: 'This tab could not be read: ' + (e.message || e) });
      }
    },

    /** Loads a changed copy of the tab (the editor's), keeping the shown tracks. */
    reload(data) {
      const score = alphaTab.importer.ScoreLoader.loadScoreFromBytes(data, api.settings);
      bytes = data;
      api.renderScore(score, tracks.filter(i => i < score.tracks.length));
    },

    showTracks(indexes) {
      const score = api.score;
      if (!score) return;
      const chosen = score.tracks.filter(t => indexes.includes(t.index));
      if (!chosen.length) return;
      tracks = chosen.map(t => t.index);
      api.renderTracks(chosen);
    },

    setTime(ms) { setTime(ms); },

    setPlaying(on) {
      playing = on;
      if (!playedBars.length) return;
      if (on) api.play(); else api.pause();
    },

    setSpeed(rate) { api.playbackSpeed = rate; },

    setScale(scale) {
      api.settings.display.scale = scale;
      api.updateSettings();
      api.render();
    },

    noteOnsets(seconds) {
      const out = {};
      const score = api.score;
      if (!score) return out;
      const kinds = score.tracks.map(kindOf);
      for (const e of playedBars) {
        if (e.time > seconds * 1000) break;
        score.tracks.forEach((track, i) => {
          const kind = kinds[i];
          if (!kind) return;
          for (const staff of track.staves) for (const voice of staff.bars[e.bar].voices) for (const beat of voice.beats) {
            // A rest, or notes only held over from before, starts nothing.
            if (beat.isEmpty || beat.isRest || beat.notes.every(n => n.isTieDestination)) continue;
            const t = msAt(e, e.start + beat.playbackStart) / 1000;
            if (t <= seconds) (out[kind] = out[kind] || []).push(t);
          }
        });
      }
      for (const kind in out) {
        out[kind] = out[kind].sort((a, b) => a - b).filter((t, i, all) => i === 0 || t - all[i - 1] > 0.001);
      }
      return out;
    },

    /** The time of every counted beat (by the time signature), in playing order. */
    beatTimes() {
      const out = [];
      for (const e of playedBars) {
        const step = 960 * 4 / e.masterBar.timeSignatureDenominator;
        for (let tick = e.start; tick < e.end - 1; tick += step) out.push(msAt(e, tick) / 1000);
      }
      return out;
    },

    barTimes() {
      return playedBars.map(e => ({ time: e.time / 1000, end: e.endTime / 1000, bar: e.bar }));
    },

    sections() {
      return playedBars.filter(e => e.masterBar.section).map(e => ({
        bar: e.bar, name: e.masterBar.section.text || e.masterBar.section.marker, time: e.time / 1000,
      }));
    },

    setEditing(on) {
      editing = on;
      if (!on) picked = null;
    },

    /** Changes the picked note: 'fret' to value, 'string' by value strings, or 'delete'. */
    editNote(op, value) {
      if (!picked || !window.RiffalongEditor) return false;
      const note = picked, beat = note.beat;
      const done = window.RiffalongEditor.change(() => {
        if (op === 'fret') { note.fret = value; return true; }
        if (op === 'delete') { beat.removeNote(note); return true; }
        if (op === 'string') {
          const staff = beat.voice.bar.staff, target = note.string - value;
          const fret = note.realValue - staff.tuning[staff.tuning.length - target] - staff.capo;
          if (target < 1 || target > staff.tuning.length || fret < 0 || beat.hasNoteOnString(target)) return false;
          note.string = target;
          note.fret = fret;
          return true;
        }
        return false;
      });
      if (done) picked = null;
      return done;
    },

    select(first, last) {
      selection = first == null ? null : [first, last];
      drawMarks();
    },

    /** A count-in click: the bar cursor flashes, more on the first beat. */
    pulse(strong) {
      const cls = strong ? 'pulse-strong' : 'pulse';
      document.body.classList.add(cls);
      setTimeout(() => document.body.classList.remove(cls), 120);
    },

    setTricky(ranges) {
      tricky = ranges;
      drawMarks();
    },
  };

  post({ type: 'ready' });
})();
