// The note editor of Fix mode. A caret walks the first voice of the shown staff; each change is
// made on alphaTab's score, written out as a Guitar Pro file (the app saves it, the page reads it
// back) and kept for undo. The app hears back through 'caret', 'stepTo', 'audition', 'playFrom',
// 'notice' and 'editorError' messages.
(function () {
  'use strict';
  const G = window.Guitaraoke;
  const api = G.api;
  const M = alphaTab.model;

  let on = false;
  let caret = null;       // {bar, beat, string}; strings are alphaTab's, 1 = the lowest
  let anchor = null;      // {bar, beat} where a shift-selection started
  let undo = [], redo = [];
  let mine = null;        // the file this editor last wrote
  let clipboard = [];
  let typed = '', typedAt = 0;

  // ---- where the caret is -------------------------------------------------------------------

  function staff() { return G.shownStaff(); }

  /** Every beat of the staff's first voice, bar after bar. */
  function allBeats() {
    const s = staff();
    return s ? s.bars.flatMap(bar => bar.voices[0].beats) : [];
  }

  function beatOf(pos) {
    const s = staff();
    if (!s || !pos) return null;
    const bar = s.bars[Math.min(pos.bar, s.bars.length - 1)];
    const beats = bar.voices[0].beats;
    return beats[Math.min(pos.beat, beats.length - 1)] || null;
  }

  function placeAt(beat, string) {
    caret = { bar: beat.voice.bar.index, beat: beat.index, string: string || (caret && caret.string) || 1 };
  }

  /** The beats between the anchor and the caret, in order (just the caret's without an anchor). */
  function selected() {
    const here = beatOf(caret);
    if (!here) return [];
    const there = anchor ? beatOf(anchor) : here;
    const all = allBeats();
    const a = all.indexOf(here), b = all.indexOf(there);
    return all.slice(Math.min(a, b), Math.max(a, b) + 1);
  }

  function pitchOf(s, note) {
    return s.tuning[s.tuning.length - note.string] + s.capo + note.fret;
  }

  function techniques(beat, note) {
    const n = note || {};
    return {
      hammer: !!n.isHammerPullOrigin, slide: !!n.slideOutType, bend: !!n.hasBend, vibrato: !!n.vibrato,
      palm: !!n.isPalmMute, ring: !!n.isLetRing, dead: !!n.isDead, ghost: !!n.isGhost,
      tie: !!n.isTieDestination, harmonic: !!n.harmonicType, trill: !!n.isTrill,
      accent: n.accentuated === M.AccentuationType.Normal, heavy: n.accentuated === M.AccentuationType.Heavy,
      staccato: !!n.isStaccato, tap: beat.tap, slap: beat.slap,
    };
  }

  /** Tells the app where the caret is and what it is on. */
  function report() {
    const s = staff();
    const beat = on ? beatOf(caret) : null;
    const message = { type: 'caret', canUndo: undo.length > 0, canRedo: redo.length > 0, caret: null };
    if (beat) {
      const all = allBeats(), i = all.indexOf(beat);
      const notes = b => (b ? b.notes.map(n => ({ string: n.string, fret: n.fret, pitch: pitchOf(s, n) })) : []);
      const note = beat.getNoteOnString(caret.string);
      const voice = beat.voice;
      const filled = voice.beats.reduce((sum, b) => sum + b.playbackDuration, 0);
      message.caret = {
        bar: voice.bar.index, beat: beat.index, beats: voice.beats.length,
        string: caret.string, strings: s.tuning.length, tuning: s.tuning.map(t => t + s.capo),
        fret: note ? note.fret : null, pitch: note ? pitchOf(s, note) : null,
        notes: notes(beat), before: notes(all[i - 1]), after: notes(all[i + 1]),
        end: G.beatMs(beat, G.now, true) / 1000,
        duration: beat.duration, dots: beat.dots, rest: beat.isRest,
        techniques: techniques(beat, note),
        time: G.beatMs(beat, G.now) / 1000,
        range: selected().length - 1,
        // In ticks: above 0 the bar runs long, below it runs short.
        barFill: Math.round(filled - voice.bar.masterBar.calculateDuration()),
      };
    }
    G.post(message);
    G.drawMarks();
  }

  /** Moves the app's playhead to the caret; with [hear], the caret's notes sound too. */
  function stepTo(hear) {
    const s = staff(), beat = beatOf(caret);
    if (!beat) return;
    G.post({ type: 'stepTo', time: G.beatMs(beat, G.now) / 1000, pitches: hear ? beat.notes.map(n => pitchOf(s, n)) : [] });
  }

  // ---- changing the score -------------------------------------------------------------------

  function base64(bytes) {
    let text = '';
    for (let i = 0; i < bytes.length; i += 0x8000) text += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    return btoa(text);
  }

  /** Shows [bytes] and hands them to the app to save. */
  function show(bytes) {
    mine = bytes;
    G.reload(bytes);
    G.post({ type: 'edited', base64: base64(bytes) });
    report();
  }

  /**
   * Makes a change with [fn] on the score (false from it means nothing changed), then saves it.
   * With [merge] the change joins the one before it in undo.
   */
  function change(fn, merge) {
    const score = api.score;
    if (!score || fn() === false) return false;
    let bytes;
    try {
      bytes = new alphaTab.exporter.Gp7Exporter().export(score, api.settings);
    } catch (e) {
      G.post({ type: 'editorError', message: "Couldn't save the change: " + (e.message || e) });
      G.reload(G.bytes);
      return false;
    }
    if (!merge || !undo.length) undo.push(G.bytes);
    redo = [];
    show(bytes);
    return true;
  }

  function reindex(voice) { voice.beats.forEach((b, i) => { b.index = i; }); }

  const TOGGLES = {
    hammer: n => { n.isHammerPullOrigin = !n.isHammerPullOrigin; },
    slide: n => { n.slideOutType = n.slideOutType ? M.SlideOutType.None : M.SlideOutType.Shift; },
    bend: n => {
      if (n.hasBend) { n.bendPoints = null; n.bendType = M.BendType.None; return; }
      n.bendType = M.BendType.Bend;
      // A full step up, reached a quarter of the way into the note.
      [[0, 0], [15, 4], [60, 4]].forEach(p => n.addBendPoint(new M.BendPoint(p[0], p[1])));
    },
    vibrato: n => { n.vibrato = n.vibrato ? M.VibratoType.None : M.VibratoType.Slight; },
    palm: n => { n.isPalmMute = !n.isPalmMute; },
    ring: n => { n.isLetRing = !n.isLetRing; },
    dead: n => { n.isDead = !n.isDead; },
    ghost: n => { n.isGhost = !n.isGhost; },
    tie: n => { n.isTieDestination = !n.isTieDestination; },
    harmonic: n => { n.harmonicType = n.harmonicType ? M.HarmonicType.None : M.HarmonicType.Natural; n.harmonicValue = n.harmonicType ? 12 : 0; },
    trill: n => { n.trillValue = n.isTrill ? -1 : n.realValue + 2; n.trillSpeed = M.Duration.Sixteenth; },
    accent: n => { n.accentuated = n.accentuated === M.AccentuationType.Normal ? M.AccentuationType.None : M.AccentuationType.Normal; },
    heavy: n => { n.accentuated = n.accentuated === M.AccentuationType.Heavy ? M.AccentuationType.None : M.AccentuationType.Heavy; },
    staccato: n => { n.isStaccato = !n.isStaccato; },
  };

  const KEYS = { h: 'hammer', s: 'slide', b: 'bend', v: 'vibrato', p: 'palm', i: 'ring', x: 'dead', o: 'ghost',
    l: 'tie', y: 'harmonic', n: 'trill', ';': 'accent', ':': 'heavy', '!': 'staccato', ')': 'tap', '$': 'slap' };

  function copyBeat(b) {
    const c = new M.Beat();
    ['duration', 'dots', 'tupletNumerator', 'tupletDenominator', 'tap', 'slap'].forEach(k => { c[k] = b[k]; });
    for (const n of b.notes) {
      const m = new M.Note();
      ['string', 'fret', 'isHammerPullOrigin', 'slideOutType', 'vibrato', 'isPalmMute', 'isLetRing', 'isDead', 'isGhost',
        'isTieDestination', 'harmonicType', 'harmonicValue', 'accentuated', 'isStaccato', 'trillValue', 'trillSpeed']
        .forEach(k => { m[k] = n[k]; });
      if (n.hasBend) {
        m.bendType = n.bendType;
        n.bendPoints.forEach(p => m.addBendPoint(new M.BendPoint(p.offset, p.value)));
      }
      c.addNote(m);
    }
    return c;
  }

  const Editor = {
    setMode(value, tabTime) {
      on = value;
      anchor = null;
      undo = [];
      redo = [];
      const s = staff();
      if (on && s) {
        const beat = (tabTime != null && G.beatAt(s, tabTime * 1000)) || allBeats()[0];
        if (beat) placeAt(beat, beat.notes.length ? beat.notes[0].string : s.tuning.length);
      }
      report();
    },

    setFret(string, fret, merge) {
      const s = staff(), beat = beatOf(caret);
      if (!beat || fret < 0 || fret > 24 || string < 1 || string > s.tuning.length) return;
      caret.string = string;
      change(() => {
        const note = beat.getNoteOnString(string);
        if (note) { note.fret = fret; return; }
        const added = new M.Note();
        added.string = string;
        added.fret = fret;
        beat.addNote(added);
      }, merge);
      G.post({ type: 'audition', pitch: s.tuning[s.tuning.length - string] + s.capo + fret });
    },

    moveToString(string) {
      const s = staff();
      if (!caret || !s) return;
      caret.string = Math.max(1, Math.min(s.tuning.length, string));
      report();
    },

    deleteNotes() {
      const beats = selected();
      change(() => {
        let any = false;
        for (const beat of beats) {
          const notes = beats.length > 1 ? beat.notes.slice() : [beat.getNoteOnString(caret.string)].filter(Boolean);
          notes.forEach(n => { beat.removeNote(n); any = true; });
        }
        return any;
      });
    },

    toggle(id) {
      const beats = selected();
      if (!beats.length) return;
      change(() => {
        if (id === 'tap' || id === 'slap') {
          const value = !beats[0][id];
          beats.forEach(b => { b[id] = value; });
          return;
        }
        const notes = beats.length > 1 ? beats.flatMap(b => b.notes) : [beats[0].getNoteOnString(caret.string)].filter(Boolean);
        if (!notes.length || !TOGGLES[id]) return false;
        notes.forEach(TOGGLES[id]);
      });
    },

    setDuration(value) {
      const beats = selected();
      change(() => { beats.forEach(b => { b.duration = value; }); });
    },

    /** One step shorter (+1) or longer (-1). */
    stepDuration(by) {
      const beat = beatOf(caret);
      if (!beat) return;
      const next = by > 0 ? Math.min(64, beat.duration * 2) : Math.max(1, beat.duration / 2);
      if (next !== beat.duration) Editor.setDuration(next);
    },

    toggleDot() {
      const beats = selected();
      change(() => { const dots = beats[0].dots ? 0 : 1; beats.forEach(b => { b.dots = dots; }); });
    },

    toggleTriplet() {
      const beats = selected();
      change(() => {
        const three = beats[0].tupletNumerator !== 3;
        beats.forEach(b => { b.tupletNumerator = three ? 3 : -1; b.tupletDenominator = three ? 2 : -1; });
      });
    },

    /** A beat with notes becomes a rest; a rest gets a note, open, on the caret's string. */
    toggleRest() {
      const beats = selected();
      change(() => {
        if (beats[0].isRest) {
          const note = new M.Note();
          note.string = caret.string;
          note.fret = 0;
          beats[0].addNote(note);
          return;
        }
        beats.forEach(b => b.notes.slice().forEach(n => b.removeNote(n)));
      });
    },

    insertBeat() {
      const beat = beatOf(caret);
      if (!beat) return;
      change(() => {
        const added = new M.Beat();
        added.duration = beat.duration;
        beat.voice.insertBeat(beat, added);
        reindex(beat.voice);
      });
      caret.beat += 1;
      report();
    },

    deleteBeat() {
      const beat = beatOf(caret);
      if (!beat || beat.voice.beats.length < 2) return;
      change(() => {
        beat.voice.beats.splice(beat.index, 1);
        reindex(beat.voice);
      });
      caret.beat = Math.max(0, caret.beat - 1);
      report();
    },

    undo() {
      if (!undo.length) return;
      redo.push(G.bytes);
      show(undo.pop());
    },

    redo() {
      if (!redo.length) return;
      undo.push(G.bytes);
      show(redo.pop());
    },

    /** ← / → while playing: the beat [delta] away from [tabTime]; with [hear] its notes sound. */
    stepBeat(tabTime, delta, hear) {
      const s = staff();
      if (!s) return;
      const all = allBeats();
      const here = G.beatAt(s, tabTime * 1000);
      const next = all[all.indexOf(here) + delta];
      if (!next) return;
      G.post({ type: 'stepTo', time: G.beatMs(next, tabTime * 1000) / 1000, pitches: hear ? next.notes.map(n => pitchOf(s, n)) : [] });
    },

    /** A key while fixing; true when the editor took it. */
    key(k, mod, shift, alt, ctrlOnly) {
      if (!on || !caret) return false;
      const s = staff();
      const key = k.length === 1 ? k.toLowerCase() : k;
      if (mod) {
        // On a Mac the commands are on ⌘, so Ctrl alone does nothing here.
        if (ctrlOnly) return false;
        if (key === 'z') { if (shift) Editor.redo(); else Editor.undo(); return true; }
        if (key === 'y') { Editor.redo(); return true; }
        if (key === 'a') {
          const all = allBeats();
          anchor = { bar: all[0].voice.bar.index, beat: 0 };
          placeAt(all[all.length - 1]);
          report();
          return true;
        }
        if (key === 'c') {
          clipboard = selected().map(copyBeat);
          G.post({ type: 'notice', message: clipboard.length === 1 ? 'Copied a beat' : 'Copied ' + clipboard.length + ' beats' });
          return true;
        }
        if (key === 'v') {
          const beat = beatOf(caret);
          if (!beat || !clipboard.length) return true;
          change(() => {
            let after = beat;
            for (const b of clipboard) { const c = copyBeat(b); beat.voice.insertBeat(after, c); reindex(beat.voice); after = c; }
          });
          caret.beat += clipboard.length;
          report();
          return true;
        }
        if (key === 'ArrowLeft' || key === 'ArrowRight') {
          const bars = s.bars.length;
          caret.bar = Math.max(0, Math.min(bars - 1, caret.bar + (key === 'ArrowLeft' ? -1 : 1)));
          caret.beat = 0;
          anchor = null;
          report();
          stepTo(alt);
          return true;
        }
        return false;
      }
      if (key === 'ArrowLeft' || key === 'ArrowRight') {
        const all = allBeats(), beat = beatOf(caret);
        const next = all[all.indexOf(beat) + (key === 'ArrowLeft' ? -1 : 1)];
        if (shift) { if (!anchor) anchor = { bar: caret.bar, beat: caret.beat }; } else anchor = null;
        if (next) placeAt(next);
        report();
        stepTo(alt);
        return true;
      }
      if (key === 'ArrowUp' || key === 'ArrowDown') {
        const by = key === 'ArrowUp' ? 1 : -1;
        const note = beatOf(caret).getNoteOnString(caret.string);
        if (alt && shift) {
          // A semitone up or down on the same string.
          if (note && note.fret + by >= 0 && note.fret + by <= 24) Editor.setFret(caret.string, note.fret + by);
        } else if (shift) {
          // The same note on the next string up (higher) or down.
          const target = caret.string + by;
          if (!note || target < 1 || target > s.tuning.length) return true;
          const fret = pitchOf(s, note) - s.tuning[s.tuning.length - target] - s.capo;
          if (fret < 0 || fret > 24 || beatOf(caret).hasNoteOnString(target)) return true;
          change(() => { note.string = target; note.fret = fret; });
          caret.string = target;
          report();
        } else {
          Editor.moveToString(caret.string + by);
        }
        return true;
      }
      if (/^[0-9]$/.test(key)) {
        // Two digits typed quickly make one fret, so 1 then 2 gives 12.
        const now = Date.now();
        const two = typed.length === 1 && now - typedAt < 800 && Number(typed + key) <= 24;
        const fret = Number(two ? typed + key : key);
        typed = two ? '' : key;
        typedAt = now;
        Editor.setFret(caret.string, fret, two);
        return true;
      }
      if (key === 'Delete' || key === 'Backspace') { if (shift) Editor.deleteBeat(); else Editor.deleteNotes(); return true; }
      if (key === 'Insert') { Editor.insertBeat(); return true; }
      if (key === '+' || key === '=') { Editor.stepDuration(1); return true; }
      if (key === '-' || key === '_') { Editor.stepDuration(-1); return true; }
      if (key === '.') { Editor.toggleDot(); return true; }
      if (key === '/') { Editor.toggleTriplet(); return true; }
      if (key === 'r') { Editor.toggleRest(); return true; }
      if (key === 'Enter') { G.post({ type: 'playFrom', time: G.beatMs(beatOf(caret), G.now) / 1000 }); return true; }
      if (KEYS[key]) { Editor.toggle(KEYS[key]); return true; }
      return false;
    },

    // ---- hooks the page calls ----

    /** A key pressed while the page has focus. */
    pageKey(k, mod, shift, alt) { return Editor.key(k, mod, shift, alt, false); },

    /** A click on a beat (and maybe a note) puts the caret there. */
    clicked(beat, note) {
      if (!on || beat.voice.bar.staff !== staff() || beat.voice.index !== 0) return false;
      anchor = null;
      placeAt(beat, note ? note.string : null);
      report();
      stepTo(false);
      return true;
    },

    /** A drag from one beat to another selects the beats between ([to] is null when it ends). */
    dragged(from, to) {
      if (!on || from.voice.bar.staff !== staff()) return false;
      if (to && to.voice.bar.staff === from.voice.bar.staff && to.voice.index === 0) {
        anchor = { bar: from.voice.bar.index, beat: from.index };
        placeAt(to);
        report();
      }
      return true;
    },

    /** The score was read again: a file from elsewhere starts a fresh undo history. */
    reloaded() {
      if (G.bytes !== mine) { undo = []; redo = []; }
      // Fixing began before the tab was read: the caret starts on the first beat.
      const first = allBeats()[0];
      if (on && !beatOf(caret) && first) placeAt(first, first.notes.length ? first.notes[0].string : 1);
      if (on) report();
    },

    change: change,

    /** Draws the caret and the selected beats into [layer]. */
    drawCaret(layer) {
      const look = api.renderer.boundsLookup;
      if (!on || !look) return;
      const here = beatOf(caret);
      for (const beat of selected()) {
        for (const bounds of look.findBeats(beat) || []) {
          const bar = bounds.barBounds.visualBounds, v = bounds.visualBounds;
          const d = document.createElement('div');
          d.className = beat === here ? 'caret' : 'caret-range';
          d.style.cssText = `left:${v.x - 3}px;top:${bar.y}px;width:${v.w + 6}px;height:${bar.h}px`;
          layer.appendChild(d);
          for (const nb of bounds.notes || []) {
            if (beat !== here || nb.note.string !== caret.string) continue;
            const h = nb.noteHeadBounds, n = document.createElement('div');
            n.className = 'caret-note';
            n.style.cssText = `left:${h.x - 3}px;top:${h.y - 3}px;width:${h.w + 6}px;height:${h.h + 6}px`;
            layer.appendChild(n);
          }
        }
      }
    },
  };

  window.RiffalongEditor = Editor;
})();
