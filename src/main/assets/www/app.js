'use strict';
// The page's whole API is window.PlayerBridge; the host pushes each new state into onPlayerState.
const bridge = window.PlayerBridge;
const $ = (id) => document.getElementById(id);
let tracks = [];
let seeking = false;

function time(ms) {
  const seconds = Math.floor(ms / 1000);
  return Math.floor(seconds / 60) + ':' + String(seconds % 60).padStart(2, '0');
}

function status(state) {
  if (!state.connected) return 'Подключение к плееру…';
  if (state.error) return 'Ошибка воспроизведения: ' + state.error;
  if (state.importing) return 'Импорт файлов…';
  if (state.buffering) return 'Буферизация…';
  return state.playing ? 'Играет' : 'Пауза';
}

function renderTracks(current) {
  const list = $('tracks');
  list.textContent = '';
  tracks.forEach((track, index) => {
    const item = document.createElement('li');
    item.textContent = track.title;
    if (index === current) item.className = 'current';
    item.onclick = () => bridge.playTrack(Number(track.id));
    list.appendChild(item);
  });
  $('empty').hidden = tracks.length > 0;
}

window.onPlayerState = function (state) {
  $('status').textContent = status(state);
  $('status').className = state.error ? 'error' : '';
  $('update').textContent = state.updateMessage || '';
  $('version').textContent = 'Веб-интерфейс ' + state.webVersion + ' (' +
    (state.webSource === 'cache' ? 'загруженный' : 'встроенный') + ')';
  if (!state.connected) return;
  if (state.tracks) tracks = state.tracks;
  renderTracks(state.currentIndex);
  if (!seeking) {
    $('seek').max = state.durationMs;
    $('seek').value = state.positionMs;
  }
  $('time').textContent = time(state.positionMs) + ' / ' + time(state.durationMs);
  $('playPause').textContent = state.playing ? 'Пауза' : 'Играть';
  $('volume').value = state.volume;
  $('repeat').value = String(state.repeatMode);
  $('shuffle').checked = state.shuffle;
};

$('chooseFiles').onclick = () => bridge.chooseFiles();
$('previous').onclick = () => bridge.previous();
$('playPause').onclick = () => bridge.playPause();
$('next').onclick = () => bridge.next();
$('clearQueue').onclick = () => bridge.clearQueue();
$('checkUpdates').onclick = () => bridge.checkUpdates();
$('seek').oninput = () => { seeking = true; };
$('seek').onchange = () => { seeking = false; bridge.seekTo(Number($('seek').value)); };
$('volume').onchange = () => bridge.setVolume(Number($('volume').value));
$('repeat').onchange = () => bridge.setRepeatMode(Number($('repeat').value));
$('shuffle').onchange = () => bridge.setShuffle($('shuffle').checked);

window.onPlayerState(JSON.parse(bridge.getInitialState()));
