// Polls /state with the key from the URL fragment and shows the snapshot that PhoneHud writes.
(function () {
  var key = location.hash.slice(1);
  var status = document.getElementById('status');
  var stats = document.getElementById('stats');
  var hotbar = document.getElementById('hotbar');
  var labels = [['health', 'Leben'], ['food', 'Hunger'], ['armor', 'Rüstung'], ['ping', 'Ping'], ['fps', 'FPS'],
    ['x', 'X'], ['y', 'Y'], ['z', 'Z']];
  function show(s) {
    status.textContent = s.online ? '' : 'Nicht in einer Welt';
    stats.textContent = '';
    labels.forEach(function (l) {
      if (s[l[0]] === undefined) return;
      var dt = document.createElement('dt'), dd = document.createElement('dd');
      dt.textContent = l[1]; dd.textContent = s[l[0]];
      stats.appendChild(dt); stats.appendChild(dd);
    });
    hotbar.textContent = '';
    (s.hotbar || []).forEach(function (slot) {
      var li = document.createElement('li');
      li.textContent = slot.count > 0 ? slot.count + '× ' + slot.name : '';
      if (slot.selected) li.className = 'selected';
      hotbar.appendChild(li);
    });
  }
  function poll() {
    fetch('/state', { headers: { 'X-Ascend-Hud-Key': key }, cache: 'no-store' })
      .then(function (r) { if (!r.ok) throw new Error(r.status); return r.json(); })
      .then(show)
      .catch(function () { status.textContent = 'Keine Verbindung'; })
      .then(function () { setTimeout(poll, 500); });
  }
  poll();
})();
