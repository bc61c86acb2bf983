-- The engine (stand-in for the product's engine script): the functions the native side calls.
-- Each reaches the product's server (htmodule_endpoint) through htmodule_http; requests and
-- replies are form-encoded key=value pairs, and every call is reported through htmodule_report.

local function encode(value)
  local text = htmodule_urlencoder("encode", tostring(value))
  return text
end

local function form(fields)
  local parts = {}
  for key, value in pairs(fields) do
    parts[#parts + 1] = key .. "=" .. encode(value)
  end
  return table.concat(parts, "&")
end

local function parse(body)
  local fields = {}
  for pair in string.gmatch(body, "[^&]+") do
    local key, value = string.match(pair, "([^=]*)=(.*)")
    if key then
      fields[key] = htmodule_urlencoder("decode", value)
    end
  end
  return fields
end

-- POSTs the fields to the server path; the reply's fields, or nil and an error.
local function call(method, path, fields)
  local url = htmodule_endpoint() .. path
  local response = htmodule_http(url, "POST", form(fields), htmodule_http_headers(), 20)
  local code = response and response.code or -1
  local reply = (code == 200) and parse(response.body) or nil
  htmodule_report({result = reply and "success" or "failure", lua_method = method, code = reply and reply.code or -1,
    http_code = code, err_msg = reply and reply.message or "", http_body = response and response.body or "",
    params = form(fields), err_engine = reply and reply.engine or "", scene = fields.scene or "", http_url = url})
  if reply == nil then
    return nil, "http error " .. tostring(code)
  end
  reply.code = tonumber(reply.code)
  return reply
end

local function failed(message)
  return {code = -1, message = message}
end

function get_version()
  return "1.0.0"
end

function get_delimiter()
  return "|"
end

function get_sdk_config()
  local reply, err = call("get_sdk_config", "/sdk_config", {})
  if reply == nil then return failed(err) end
  return {code = reply.code, config = {region = reply.region, key = reply.key}}
end

function do_translate(text, source, target, level)
  local reply, err = call("do_translate", "/translate", {text = text, source = source, target = target})
  if reply == nil then return failed(err) end
  reply.support_translit = reply.support_translit == "true"
  return reply
end

function do_transliterate(text, target)
  local reply, err = call("do_transliterate", "/transliterate", {text = text, target = target})
  return reply or failed(err)
end

function do_detect_lang(text, options)
  local reply, err = call("do_detect_lang", "/detect", {text = text, scene = options and options.scene or ""})
  return reply or failed(err)
end

-- The audio is fetched by the native side from the returned link.
function do_text_to_speech(text, target, params)
  local query = form({text = text, lang = target or "", voice = params and params.voice or "", rate = params and params.rate or ""})
  return {code = 0, engine = "tone", result = {type = "http", method = "GET", header = htmodule_http_headers(),
    url = htmodule_endpoint() .. "/tts?" .. query}}
end

function do_speech_to_text(audio, language, duration)
  local reply, err = call("do_speech_to_text", "/stt", {audio = audio, language = language, duration = duration})
  return reply or failed(err)
end

function google_iso6391_to_azure_bcp47_mapping()
  return {en = "en-US", ja = "ja-JP", ko = "ko-KR", ["zh-CN"] = "zh-CN", es = "es-ES", fr = "fr-FR", de = "de-DE"}
end
