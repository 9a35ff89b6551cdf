// VATON_EXCHANGE_JSをChromiumで動かし、vatonのスタンドインに対して交換を確かめる
import { test, before, after } from 'node:test';
import assert from 'node:assert/strict';
import { readFileSync } from 'node:fs';
import { chromium } from 'playwright-core';
import { start } from '../stubs/vaton.mjs';

const kt = readFileSync(new URL('../src/main/java/net/beltetix/app/MainActivity.kt', import.meta.url), 'utf8');
const SCRIPT = kt.match(/VATON_EXCHANGE_JS: String = """([\s\S]*?)"""/)[1];

// WebViewのBelteTixの代わり: ジョブと保存結果はページをまたいで残し、ほかの呼び出しは記録する
const BRIDGE = `(() => {
  const S = localStorage, get = k => JSON.parse(S.getItem(k) || '[]');
  const rec = (m, a) => S.setItem('calls', JSON.stringify([...get('calls'), [m, a]]));
  const G = window.BelteTix = {
    getExchangeJob: () => S.getItem('job') || '',
    clearExchangeJob: () => { S.removeItem('job'); rec('clearExchangeJob'); },
    saveExchangeResult: t => S.setItem('results', JSON.stringify([...get('results'), t])),
    getExchangeResults: () => S.getItem('results') || '[]',
  };
  ['showToast', 'copyText', 'shareText', 'goHome', 'exchangeProgress', 'exchangeDone', 'exchangeFailed'].forEach(m => G[m] = a => rec(m, a));
})();
addEventListener('load', () => { ${SCRIPT} });`; // アプリと同じく、ページの読み込みが終わるたびに実行

let browser;
before(async () => {
  browser = await chromium.launch({ executablePath: '/usr/bin/chromium',
    args: ['--no-sandbox', '--disable-gpu', '--disable-background-networking', '--disable-component-update', '--disable-sync'] });
});
after(() => browser.close());

// スタンドインを立て、ジョブを置いてからpathを開く
async function run(t, job, path = '/point/brands') {
  const vaton = await start(10000);
  const page = await browser.newPage();
  t.after(async () => { await page.close(); vaton.server.close(); });
  await page.addInitScript(BRIDGE);
  await page.goto(vaton.url + '/');
  // 同じタブで前のジョブが最終ボタンを押したまま失敗し、その状態(gwExS)が残っていても新しいジョブは最初から進む
  await page.evaluate(j => { localStorage.setItem('job', JSON.stringify(j)); sessionStorage.setItem('gwExS', '{"at":1,"finalCount":1}'); },
    { brand: 'Amazon', points: 1000, at: Date.now(), ...job });
  await page.goto(vaton.url + path);
  const read = k => page.evaluate(k => JSON.parse(localStorage.getItem(k) || '[]'), k).catch(() => []);
  const named = async m => (await read('calls')).filter(c => c[0] === m).map(c => c[1]);
  const until = async f => {
    for (const end = Date.now() + 40000; Date.now() < end; await page.waitForTimeout(250)) { const v = await f(); if (v) return v; }
    assert.fail('待ちきれませんでした');
  };
  return { vaton, page, read, named, until };
}

test('見える交換: ブランドから確認まで進んで交換し、発行されたコードを保存する', async t => {
  const { vaton, page, read, until } = await run(t, {});
  const results = await until(async () => { const r = await read('results'); return r.length && r; });
  assert.deepEqual(results, [`Amazon 1,000pt\n${vaton.state.gifts[0].code}`]);
  assert.equal(vaton.state.balance, 9000);
  assert.match(await page.textContent('#gw-ex-status'), /^1件を保存しました/);
});

test('非表示の交換: パネルを出さず、進捗とコードをアプリに渡す', async t => {
  const { vaton, page, named, until } = await run(t, { hidden: true });
  const done = await until(async () => (await named('exchangeDone'))[0]);
  assert.deepEqual(JSON.parse(done), [vaton.state.gifts[0].code]);
  assert.ok((await named('exchangeProgress')).includes('3秒後に「交換する」を自動で押します'));
  assert.equal(await page.$('#gw-ex-panel'), null);
});

test('カウントダウン中に「止める」と交換しない', async t => {
  const { vaton, page } = await run(t, {});
  await page.click('#gw-ex-stop', { timeout: 40000 });
  await page.waitForTimeout(4000);
  assert.equal(vaton.state.balance, 10000);
  assert.match(await page.textContent('#gw-ex-status'), /止めました/);
});

test('30分より古いジョブは消し、何も押さない', async t => {
  const { page, read } = await run(t, { at: Date.now() - 31 * 60 * 1000 });
  await page.waitForTimeout(2500);
  assert.deepEqual(await read('calls'), [['clearExchangeJob', null]]);
  assert.match(page.url(), /\/point\/brands$/);
});

test('パネルのコピーと終了', async t => {
  const { page, read, named } = await run(t, {}, '/');
  await page.click('button:text-is("コピー")');
  assert.deepEqual([await named('showToast'), await named('copyText')], [['保存済みのコードがありません'], []]);
  await page.evaluate(() => localStorage.setItem('results', '["Amazon 1,000pt\\nAAAA-BBBB-CCCC","Amazon 1,000pt\\nDDDD-EEEE-FFFF"]'));
  await page.click('button:text-is("コピー")');
  assert.deepEqual(await named('copyText'), ['Amazon 1,000pt\nAAAA-BBBB-CCCC\n\nAmazon 1,000pt\nDDDD-EEEE-FFFF']);
  await page.click('button:text-is("終了")');
  assert.deepEqual((await read('calls')).slice(-2).map(c => c[0]), ['clearExchangeJob', 'goHome']);
  assert.equal(await page.$('#gw-ex-panel'), null);
});
