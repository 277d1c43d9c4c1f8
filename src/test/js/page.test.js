const test = require('node:test');
const assert = require('node:assert');
const { JSDOM } = require('jsdom');
const html = require('node:fs').readFileSync(`${__dirname}/../../main/assets/index.html`, 'utf8');

// Opens the page as the WebView does, with a fake AndroidJournal bridge and what localStorage kept.
function open(kept) {
  const calls = [];
  const { window } = new JSDOM(html, { url: 'https://journal.invalid/index.html', runScripts: 'dangerously',
    beforeParse(window) {
      if (kept) window.localStorage.setItem('entries', kept);
      window.AndroidJournal = new Proxy({}, { get: (target, name) => (...args) => calls.push([name, ...args]) });
    } });
  const $ = (id) => window.document.getElementById(id);
  return { window, $, calls,
    save(text) { $('text').value = text; $('save').click(); },
    listed: () => [...window.document.querySelectorAll('li')].map((item) => item.childNodes[1].textContent),
    reopen: () => open(window.localStorage.getItem('entries')) };
}

test('saved entries are listed newest first with their dates and photos, and kept', async () => {
  const journal = open();
  journal.save(' ');
  assert.strictEqual(journal.$('status').textContent, 'Write something or choose a photo first.');
  journal.save('First');
  Object.defineProperty(journal.$('photo'), 'files', { value: [new journal.window.File(['png'], 'a.png', { type: 'image/png' })] });
  journal.save('Second');
  await new Promise((resolve) => setTimeout(resolve, 50));
  const kept = journal.reopen();
  assert.deepStrictEqual(kept.listed(), ['Second', 'First']);
  assert.ok(kept.window.document.querySelector('li time').textContent);
  assert.deepStrictEqual([...kept.window.document.querySelectorAll('img')].map((image) => image.src), ['data:image/png;base64,cG5n']);
});

test('notes and dictated words go into the editor after what is typed; errors change nothing', () => {
  const journal = open();
  journal.$('note').click();
  journal.$('dictate').click();
  journal.$('text').value = 'Today';
  journal.window.journalNote('Picked', '');
  journal.window.journalSpeech('spoken', '');
  journal.window.journalSpeech('lost', 'No text returned.');
  assert.strictEqual(journal.$('status').textContent, 'No text returned.');
  assert.strictEqual(journal.$('text').value, 'Today\n\nPicked spoken');
  assert.deepStrictEqual([journal.listed(), journal.calls], [[], [['pickNote'], ['dictate']]]);
});

test('a backup is exported and restores the entries; other files change nothing', () => {
  const journal = open();
  journal.save('Older');
  journal.save('Newer');
  journal.$('export').click();
  journal.window.journalBackupStatus('Backup saved.', '');
  assert.strictEqual(journal.$('status').textContent, 'Backup saved.');
  const restored = open();
  restored.save('Replaced');
  restored.$('import').click();
  restored.window.journalBackupImport(journal.calls[0][1], '');
  for (const text of ['not json', '{"text":"x"}', '[{"text":1}]']) restored.window.journalBackupImport(text, '');
  assert.strictEqual(restored.$('status').textContent, 'That file is not a journal backup.');
  assert.deepStrictEqual(restored.reopen().listed(), ['Newer', 'Older']);
  assert.deepStrictEqual([journal.calls[0][0], restored.calls], ['exportBackup', [['pickBackup']]]);
});
