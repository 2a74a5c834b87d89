// Polls /state with the key from the URL fragment and draws the snapshot that StreamOverlay writes.
(function () {
  var key = location.hash.slice(1);
  var card = document.getElementById('card'), lines = document.getElementById('lines'), ascy = document.getElementById('ascy');
  function hex(n) { return '#' + ('000000' + (n >>> 0).toString(16)).slice(-6); }
  function line(text, dim) {
    var d = document.createElement('div');
    d.textContent = text;
    if (dim) d.className = 'dim';
    lines.appendChild(d);
  }
  function show(s) {
    var en = s.lang === 'en';
    card.hidden = false;
    card.style.background = hex(s.surface);
    card.style.borderLeftColor = hex(s.accent);
    card.style.transform = 'scale(' + (s.scale || 100) / 100 + ')';
    lines.textContent = '';
    if (s.rank) {
      if (s.rank.name) { line(s.rank.name + ' · ' + s.rank.rp + ' RP'); if (s.rank.estimate) line(s.rank.estimate, true); }
      else line(en ? 'Not placed yet' : 'Noch nicht platziert', true);
    }
    if (s.session) line((en ? 'Wins ' : 'Siege ') + s.session.wins + ' · ' + (en ? 'Losses ' : 'Niederlagen ') + s.session.losses
      + ' · ' + (en ? 'Beds ' : 'Betten ') + s.session.beds + ' · Finals ' + s.session.finals);
    if (s.lastRound && s.lastRound.won !== undefined) line((s.lastRound.won ? (en ? 'Last round: win' : 'Letzte Runde: Sieg')
      : (en ? 'Last round: loss' : 'Letzte Runde: Niederlage')) + ' · ' + Math.floor(s.lastRound.seconds / 60) + ' min', true);
    if (s.bingo !== undefined && s.bingo >= 0) line('Bingo ' + s.bingo + '/9', true);
    ascy.hidden = s.ascy === undefined;
    var src = s.ascy === 'win' ? '/ascy-win.png' : s.ascy === 'bed' ? '/ascy-bed.png' : '/ascy.png';
    if (ascy.getAttribute('src') !== src) ascy.setAttribute('src', src);
  }
  function poll() {
    fetch('/state', { headers: { 'X-Overlay-Key': key }, cache: 'no-store' })
      .then(function (r) { if (!r.ok) throw new Error(r.status); return r.json(); })
      .then(show)
      .catch(function () { card.hidden = true; })
      .then(function () { setTimeout(poll, 1000); });
  }
  poll();
})();
